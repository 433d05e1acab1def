/*
 * Links the user's beacon device to their account in two HTTP calls. The first call looks up the
 * customer named by the user token on an external customer API, using a bearer token read from
 * config, and takes the device uuid of the first match. The second call posts that uuid as
 * deviceId to the app's backend. The result is true only for a 2xx reply to the second call; any
 * exception gives false.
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

import org.json.JSONObject;

public class AttachInBeaconDeviceToUserTask extends BaseAsyncTask<Boolean> {

    public static final String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?include=device&name=%s";

    /**
     * One map is reused for both requests and is cleared between them.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    public AttachInBeaconDeviceToUserTask(Context context) {
        super(context, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // This bearer header is meant for the lookup request only. The clear before the second
            // request drops it, so it is not sent to the backend.
            httpHeaders.put("Authorization", String.format("Bearer %s", ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken")));
            String url = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            String response = Network.doRequest(request).readResponse();
            JSONObject json = new JSONObject(response);
            // Only the first entry of data is used. An empty array throws a JSONException, which
            // the catch turns into false.
            String deviceUuid = json.getJSONArray("data").getJSONObject(0).getJSONObject("device").getString("uuid");
            // Resets the map so that none of the lookup headers, including the bearer token, carry
            // over into the backend call.
            httpHeaders.clear();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
            // Backend authorization is added after the clear, so the clear does not wipe it.
            ViewUtils.addAuthorization(httpHeaders);
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceUuid);
            NetworkRequest req = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/inbeacon"), null, NetworkRequest.Method.POST, httpHeaders);
            req.setData(obj.toString());
            NetworkResponse resp = Network.doRequest(req);
            int statusCode = resp.getResponseCode();
            // Any status from 200 to 299 counts as success; the response body is not read.
            return statusCode >= 200 && statusCode < 300;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                // The release runs in finally so the helper count stays balanced on success, on a
                // false return and on a throw.
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
