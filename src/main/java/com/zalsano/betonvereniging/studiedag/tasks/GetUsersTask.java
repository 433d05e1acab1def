/*
 * Refreshes networking users and logos incrementally, passing a stored timestamp so the server can
 * answer 304 Not Modified when nothing changed. A body with any other status is split into titled
 * sections, and each one is handed to DiffUpdateTask's matching parser. Only after that is the
 * EO-Timestamp response header saved for the next call.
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
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersTask extends BaseAsyncTask<Boolean> {
    public GetUsersTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Null on the first run, which leaves off the query string and asks for the full set.
            String storedTimestamp = ConfigUnits.getString(dbHelper, "users_timestamp");
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
            // For example, a stored value of 12345 appends ?t=12345 to the resolved base URL.
            String url = String.format("%s%s", ApiUrls.get(dbHelper, "mobile.svc/v3.3/update/users"), storedTimestamp == null ? "" : "?t=" + storedTimestamp);

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            // A 304 skips parsing and leaves success false, so false means either no change or an
            // error.
            if ((response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED)) {
                JSONObject jResponse = new JSONObject(response.readResponse());
                JSONArray sections = jResponse.getJSONArray("sections");
                for(int i=0; i<sections.length(); i++) {
                    // Sections without a title fall back to an empty string and are ignored, as is
                    // any title other than the two below.
                    String sectionTitle = sections.getJSONObject(i).optString("title", "");

                    if("networkingUsers".equals(sectionTitle))
                        DiffUpdateTask.fetchNetworkingUsers(dbHelper, sections.getJSONObject(i), true);

                    if("logos".equals(sectionTitle))
                        DiffUpdateTask.fetchLogos(sections.getJSONObject(i), dbHelper);
                }
                // Saved last, so a parsing failure above keeps the old timestamp and the next run
                // asks for the same delta again.
                ConfigUnits.saveToConfig(dbHelper, "users_timestamp", response.connection.getHeaderField("EO-Timestamp"), true);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }
}
