/*
 * Asks the server to delete a bucket-list goal with a body-less POST, run in the background, and
 * returns true only for a 2xx status. The goal id travels in the Goal-Id header. The user id picks
 * the credentials: 0, or -1 which is mapped to 0, sends a User-Token header, while any other value
 * goes through ViewUtils.addAuthorization. The SQLite helper is borrowed only to resolve the
 * endpoint URL and is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteBucketListItemTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders;
    private int goalId;
    private int userId = -1;

    public DeleteBucketListItemTask(Context context, int goalId, int userId) {
        super(context, true);
        this.httpHeaders = new HashMap<String, String>();
        this.goalId = goalId;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A caller passing -1 is treated like 0, so both end up in the User-Token branch below.
        if (userId == -1) {
            userId = 0;
        }

        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Goal-Id", String.valueOf(this.goalId));
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        if (this.userId == 0) {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
        } else {
            ViewUtils.addAuthorization(httpHeaders);
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        boolean status;
        try {
            String url = ApiUrls.get(dbHelper, "bucketlist.svc/goal/delete");
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            final NetworkResponse response = Network.doRequest(request);
            final int code = response.getResponseCode();
            // Any status from 200 to 299 counts as success, e.g. 204 returns true without the body
            // being read.
            if (code >= 200 && code < 300) {
                status = true;
            } else {
                // The error body is parsed as JSON; a non-JSON body makes the JSONObject
                // constructor throw, and the catch below returns false without showing an error.
                final String error = response.readResponse();
                JSONObject jObject = new JSONObject(error);
                Network.handleAndShowError(this.getContext(), jObject);
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            // Each OpenHelperManager.getHelper call must be matched by one releaseHelper so the
            // shared helper's usage count stays balanced.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return status;
    }
}
