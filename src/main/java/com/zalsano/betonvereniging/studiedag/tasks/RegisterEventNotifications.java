/*
 * Subscribes or unsubscribes this device's push id for one account code's notifications. SET posts
 * the id as JSON, while DELETE sends it as a deviceId query parameter on the same endpoint. Any
 * 2xx response counts as success, and each attempt is logged under the PUSH tag with the code, the
 * id and the account code.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.util.Log;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterEventNotifications extends BaseAsyncTask<Boolean> {
    public enum Mode { SET, DELETE }

    private Mode mode;
    private String eventCode;

    public RegisterEventNotifications(Context context, Mode mode, String eventCode) {
        super(context);
        this.mode = mode;
        this.eventCode = eventCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;
        // The outer try catches every failure, including one from getHelper, while the inner
        // try/finally only makes sure the helper is released.
        try {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try{
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                httpHeaders.put("Deny-Cache", "true");
                // The field named eventCode goes into the Account-Code header; EO-Event-Code
                // carries the global constant.
                httpHeaders.put("Account-Code", this.eventCode);
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");

                // Appends /account to the resolved devices endpoint.
                String url = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
                // This task does not register the device itself; it uses whatever id was saved
                // under this key, for example by RegisterUserNotifications.
                String regId = Settings.get().getString("GCM regId");

                NetworkRequest request;
                if(mode == Mode.SET) {
                    request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                    JSONObject data = new JSONObject();
                    data.put("deviceId", regId);
                    request.setData(data.toString());
                } else {
                    // DELETE carries no body, so the id travels in the query string, inserted as
                    // is.
                    request = new NetworkRequest(String.format("%s?deviceId=%s", url, regId), null, NetworkRequest.Method.DELETE, httpHeaders);
                }
                NetworkResponse response = Network.doRequest(request);

                Log.i("PUSH", String.format("responseCode: %d, deviceId: %s, eventCode: %s", response.getResponseCode(), regId, this.eventCode));

                // Integer division maps 200 to 299 onto 2, so 204 succeeds while 304 or 404 fail.
                success = (response.getResponseCode()/100 == 2);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }
}
