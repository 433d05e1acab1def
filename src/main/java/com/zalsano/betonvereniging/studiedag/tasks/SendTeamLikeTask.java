/*
 * Sends the full set of teams marked as favorite to the server in one POST, and returns true only
 * on a 2xx reply. The liked ids come from the local database through the ORMLite helper, which
 * also resolves the endpoint URL, so the helper stays held for the whole request and is released
 * in finally. Headers go into a local map on each run. Server errors are passed to
 * Network.handleAndShowError, while exceptions are only printed and leave the result false.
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

/**
 * Asynctask that posts the teams that are liked
 *
 */

public class SendTeamLikeTask extends BaseAsyncTask<Boolean> {

    /**
     * Protected, so only code in this package or a subclass can create the task.
     */
    protected SendTeamLikeTask(Context ctx) {
        super(ctx, true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        // A local map, so each run starts with a fresh set of headers.
        final HashMap<String, String> httpHeaders = new HashMap<String, String>();

        //add headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            //fill post data
            JSONObject jObject = new JSONObject();
            // Receives every id the favorites query returns for the "Teams" table and the
            // "favorite" column; with no favorites, an empty teamIds array is still sent.
            JSONArray jArray = new JSONArray();

            //fill liked team ids
            for (int likeid : databaseHelper.getPreparedQueries().getFavorites("Teams", "favorite")) {
                jArray.put(likeid);
            }

            jObject.put("teamIds", jArray);

            //do request
            NetworkRequest request = new NetworkRequest(ApiUrls.get(databaseHelper, "teams.svc/teams"), null,
                    NetworkRequest.Method.POST, httpHeaders);
            request.setData(jObject.toString());

            //read result
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            // Success means a status from 200 to 299. Otherwise the error body is parsed as JSON
            // for display; if that parse fails, control jumps to the catch block and the result
            // stays false.
            if (code >= 200 && code < 300) {
                //if no errors, success
                result = true;
            } else {
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Paired with the getHelper call above and run even after an exception.
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return result;
    }

}
