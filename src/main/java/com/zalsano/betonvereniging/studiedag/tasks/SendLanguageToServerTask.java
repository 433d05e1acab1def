/*
 * Reports this device's language choice to the server. The device's stored registration id is put
 * into the localization URL, and an empty POST is sent with the chosen language as its
 * Accept-Language header. The task returns true on any 2xx and false otherwise, and shows no
 * errors.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

public class SendLanguageToServerTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String language;
    private String deviceId;

    public SendLanguageToServerTask(Context context, String language) {
        // This uses the one-argument base constructor, unlike the other tasks here.
        super(context);
        this.language = language;
        // Read once, at construction, from the "GCM regId" setting.
        this.deviceId = Settings.get().getString("GCM regId");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        // The language travels only in this header, built from the constructor argument rather
        // than the current global language. The request has no body.
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(language));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        boolean result = false;
        try {

            String url = ApiUrls.get(dbHelper, "mobile.svc/integration/devices/{id}/localization");
            // If no registration id is stored, deviceId is null and this replace throws, so the
            // task returns false without sending anything.
            url = url.replace("{id}", deviceId);

            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            int code =response.getResponseCode();
            if (code >= 200 && code < 300) {
                //response code OK
                result = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
