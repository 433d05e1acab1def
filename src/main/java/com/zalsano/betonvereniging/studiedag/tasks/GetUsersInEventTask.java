/*
 * Fetches the user ids listed under a given account code and returns them as a set. The request
 * headers carry the fixed event code plus the caller's code, the URL is resolved through the
 * database helper, and the integers in the JSON "users" array are copied into a HashSet. Any
 * failure returns null instead of a set.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUsersInEventTask extends BaseAsyncTask<HashSet<Integer>> {
    /**
     * Sent as the Account-Code header, while EO-Event-Code always carries the global constant.
     */
    private String eventCode;

    public GetUsersInEventTask(Context context, String eventCode, boolean showDialog) {
        super(context, showDialog);
        this.eventCode = eventCode;
    }

    @Override
    protected HashSet<Integer> doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Account-Code", eventCode);
        // ORMLite's manager counts references, so the finally block releases the helper on both
        // the success and the failure path.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String url;
            url = ApiUrls.get(dbHelper, "mobile.svc/v3/account/users");
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String response = Network.doRequest(request).readResponse();
            JSONObject jResponse = new JSONObject(response);
            JSONArray users = jResponse.getJSONArray("users");
            // A set drops duplicate ids, so [5, 5, 7] yields {5, 7}.
            HashSet<Integer> userIds = new HashSet<>();
            for (int i = 0; i < users.length(); i++) {
                userIds.add(users.getInt(i));
            }
            return userIds;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Reached only after an exception, so callers must treat null as failure, which differs
        // from an empty set.
        return null;
    }
}
