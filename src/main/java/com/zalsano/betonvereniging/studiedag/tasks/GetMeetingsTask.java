/*
 * Fetches the meetings feed from the server and hands its matching sections to DiffUpdateTask for
 * storage, reporting whether the whole pass finished without an exception. doInBackground builds
 * the headers and gets a database helper from OpenHelperManager. It then requests the URL that
 * ApiUrls builds from that helper, walks the returned JSON array and routes each object by its
 * "title". The helper is released in finally, so each getHelper here is matched by one release.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMeetingsTask extends BaseAsyncTask<Boolean> {

    /**
     * Kept on the instance and filled on each run; put replaces earlier values for the same keys,
     * so a repeated run sends the same set.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public GetMeetingsTask(Context context) {
        super(context, false);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        ViewUtils.addAuthorization(httpHeaders);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);

        try {
            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    ApiUrls.get(dbHelper, "ey.svc/meetings"),
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders
            ));

            JSONArray jsonArray = new JSONArray(response.readResponse());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing title yields "", which matches neither section name, so such objects
                // are skipped, as is any other title.
                String objId = jsonObject.optString("title", "");
                if ("privateMeetings".equals(objId)) {
                    DiffUpdateTask.fetchPrograms(jsonObject, getContext(), dbHelper, true);
                }
                if ("logos".equals(objId)) {
                    DiffUpdateTask.fetchLogos(jsonObject, dbHelper);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether from the request, the JSON parsing or either fetch call, ends
            // the pass with false; sections routed before the failure are not undone here.
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }
}
