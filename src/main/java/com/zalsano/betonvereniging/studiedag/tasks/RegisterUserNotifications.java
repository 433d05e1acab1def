/*
 * Makes sure the device has a GCM registration id and reports it to the server's devices endpoint.
 * If no id is stored and Play Services is available, it registers with the sender id and saves the
 * result in Settings. Then, whenever an id exists, it posts the id, platform code and OS release.
 * Authorization is added only when a current user is known. Success means a 2xx reply.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterUserNotifications extends BaseAsyncTask<Boolean> {
    /**
     * Held separately for the GCM instance and the Play Services check.
     */
    private Context context;
    private GoogleCloudMessaging mGcm;
    private String regId;
    private final static String SENDER_ID = Global.GCM_SENDER_ID;

    public RegisterUserNotifications(Context context) {
        super(context);
        this.context = context;
        // Read once at construction; a null or empty value triggers registration in the background
        // step.
        this.regId = Settings.get().getString("GCM regId");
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

        // Play Services is checked only when registration is needed; an id already stored skips
        // both the check and the registration.
        if (TextUtils.isEmpty(regId) && checkPlayServices(context)) {
            mGcm = GoogleCloudMessaging.getInstance(context);
            try {
                if (mGcm == null) {
                    mGcm = GoogleCloudMessaging.getInstance(context);
                }
                // A blocking call. If it throws, regId stays empty, the second block is skipped
                // and the task returns false.
                regId = mGcm.register(SENDER_ID);
                // Saved before the post below, so later runs and RegisterEventNotifications reuse
                // the id even if that post fails.
                Settings.get().putString("GCM regId", regId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also reached directly when an id was stored earlier, which re-sends it to the server on
        // every run.
        if(!TextUtils.isEmpty(regId)) {
            try {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try{
                    HashMap<String, String> httpHeaders = new HashMap<>(1);
                    httpHeaders.put("Accept", "json");
                    httpHeaders.put("Content-Type", "application/json");
                    httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                    httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                    String url = ApiUrls.get(dbHelper, "mobile.svc/integration/devices");

                    // -1 means no signed-in user, and the device is then posted without
                    // authorization.
                    if (NetworkingUtils.getCurrentUserId() != -1) {
                        ViewUtils.addAuthorization(httpHeaders);
                    }

                    NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

                    JSONObject data = new JSONObject();
                    data.put("registration-id", regId);
                    data.put("platform-id", 1);
                    data.put("device-os", Build.VERSION.RELEASE);

                    request.setData(data.toString());

                    NetworkResponse response = Network.doRequest(request);
                    // Same as code/100 == 2, so any 2xx reply, such as 200 or 204, counts as
                    // success.
                    success = !(response.getResponseCode()/100 != 2);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Returns true only on SUCCESS. For a recoverable error it also shows the Play Services error
     * dialog with request code 0, which requires the context to be a BaseActivity for the cast.
     */
    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (BaseActivity) context, 0).show();
            }
            return false;
        }
        return true;
    }
}
