/*
 * Fetches team and logo data in the background and stores it through DiffUpdateTask.fetchTeams and
 * fetchLogos. It sends the timestamp saved under "teams_timestamp" so the server can reply with
 * changes only, or with 304 when nothing changed. The database helper is taken at the start and
 * released in the finally block. The result is true only when a non-304 response was parsed and
 * stored and the new timestamp saved; a 304 or any exception leaves it false.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTeamsTask extends BaseAsyncTask<Boolean> {

    public GetTeamsTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean success = false;
        // Each OpenHelperManager.getHelper call must be paired with releaseHelper, which the
        // finally block does on every path, including exceptions.
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);


        try {


            // A null timestamp leaves the query string empty below, so the whole team list is
            // requested.
            String prevTime = ConfigUnits.getString(dbHelper, "teams_timestamp");


            final HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);


            // A user id of 0 selects the token header; any other id, including -1, goes through
            // the normal authorization headers.
            if (NetworkingUtils.getCurrentUserId() == 0){
                httpHeaders.put("User-Token", NetworkingUtils.getUserToken());

            }else{
                //add normal user authorization
                ViewUtils.addAuthorization(httpHeaders);
            }



            String timeStampRequest = "";
            // For example, a saved value "12345" turns the request into the teams endpoint
            // followed by "?t=12345".
            if (prevTime != null){
                timeStampRequest = "?t=" + prevTime;
            }

            String address = String.format(
                    "%s%s",
                    ApiUrls.get(dbHelper,"teams.svc/teams"),
                    timeStampRequest);




            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    address, null, NetworkRequest.Method.GET, httpHeaders));


            // On 304, nothing is parsed, success stays false and the stored timestamp is kept.
            // Every other code, errors included, is parsed as JSON; a body that is not JSON throws
            // and is caught below.
            if(response.getResponseCode() != 304) {

                JSONObject jsonObject = new JSONObject(response.readResponse());

                JSONArray sections = jsonObject.getJSONArray("sections");

                // Sections are matched only by title. Sections titled anything other than "teams"
                // or "logos" are skipped.
                for(int i = 0; i < sections.length(); i++) {
                    JSONObject obj = sections.getJSONObject(i);
                    String title = obj.optString("title", "");
                    if("teams".equals(title)) {
                        DiffUpdateTask.fetchTeams(dbHelper, sections.getJSONObject(i));
                    }
                    if("logos".equals(title)) {
                        DiffUpdateTask.fetchLogos(sections.getJSONObject(i), dbHelper);
                    }
                }


                // The timestamp is written only after both stores have run. A failure earlier
                // keeps the old value, so the next run asks again for the same changes.
                String timestamp = response.connection.getHeaderField("EO-Timestamp");
                ConfigUnits.saveToConfig(dbHelper, "teams_timestamp", timestamp, true);
                success = true;
            }


        } catch (Exception e) {
            // Exceptions are only printed; the task then reports false.
            e.printStackTrace();
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return success;
    }
}
