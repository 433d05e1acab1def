/*
 * Asks the backend whether a user has already voted in a poll and returns the voted flag from the
 * JSON reply. A user id of 0 or -1 is sent as anonymous, identified by the user token header; any
 * other id uses the shared authorization headers. A progress dialog is shown while the request
 * runs, and any failure returns null instead of a Boolean.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CheckIfVotedTask extends BaseAsyncTask<Boolean> {

    private int pollId;
    private int userId;

    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    public CheckIfVotedTask(Context context, int userId, int pollId) {
        super(context, true);
        this.pollId = pollId;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // -1 is handled the same way as 0, the anonymous case.
        if(userId == -1)
            userId = 0;

        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        if (userId == 0) {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
        } else {
            ViewUtils.addAuthorization(httpHeaders);
        }

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The placeholder is replaced after the URL is resolved, so for pollId 7 the path ends
            // in meetandmatchsecure.svc/polls/7/voted.
            String url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/polls/{pollId}/voted")
                    .replace("{pollId}", String.valueOf(pollId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String response = Network.doRequest(request).readResponse();
            JSONObject json = new JSONObject(response);
            // A missing or non-boolean voted field throws, and the method falls through to return
            // null.
            return json.getBoolean("voted");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Null means the check failed, not that the user has not voted, so callers must test for
        // it before unboxing.
        return null;
    }
}
