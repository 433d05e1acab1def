/*
 * Signs a user in to networking with a token from a social provider, sending this device's push id
 * in the same call. On a 2xx reply that holds both an id and a code, it stores the id as the
 * current user. It then feeds the returned profile to DiffUpdateTask as a single update. Other
 * status codes show the server's error. Whenever the result is false, the post-execute step clears
 * web view data and removes all cookies.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkingSocialLoginTask extends BaseAsyncTask<Boolean> {
    /**
     * Numeric codes sent as the "type" field of the request body; the caller passes one of these
     * as type.
     */
    public static final int SOCIAL_LINKEDIN = 1;
    public static final int SOCIAL_TWITTER = 2;
    public static final int SOCIAL_FACEBOOK = 3;
    public static final int SOCIAL_GOOGLE = 4;

    private String token;
    private int type;


    public NetworkingSocialLoginTask(Context context, int type, String token) {
        super(context, true);
        this.type = type;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try{
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("Content-Type", "application/json");
            // The event code comes from stored config here, not from the global constant the other
            // tasks use.
            httpHeaders.put("EO-Event-Code", ConfigUnits.getString(dbHelper, "eventCode"));
            httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());

            NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/social"), null, NetworkRequest.Method.POST, httpHeaders);

            String regId = Settings.get().getString("GCM regId");
            // For example, type 3, token t and regId r give {"type": 3, "token": "t", "deviceId":
            // "r"}.
            String data = String.format("{\"type\": %d, \"token\": \"%s\", \"deviceId\": \"%s\"}", type, token, regId);
            request.setData(data);
            NetworkResponse response = Network.doRequest(request);
            // Parsed before the status is checked, so a non-JSON body throws and the task returns
            // false whatever the code.
            JSONObject jResponse = new JSONObject(response.readResponse());
            int responseCode = response.getResponseCode();
            if(responseCode >= 200 && responseCode < 300) {
                int id = jResponse.optInt("id", -1);
                // Wraps the profile in the diff shape the parser reads: {"updated": [{"fields":
                // <profile>}], "deleted": []}.
                String userData = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", jResponse);
                String code = jResponse.optString("code", null);

                // Both fields must be present; a 2xx reply without them leaves success false and
                // shows no error.
                if(id != -1 && code != null) {
                    Settings.get().putInt("current_user_id", id);
                    DiffUpdateTask.fetchNetworkingUsers(dbHelper, new JSONObject(userData), false);
                    success = true;
                }
            } else {
                Network.handleAndShowError(getContext(), jResponse);
            }
        } catch (Exception e) {
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Never null, because doInBackground returns a boxed primitive.
        if (!aBoolean) {
            // A throwaway WebView is used to clear the shared cache and form data, and then every
            // cookie is removed, so the next social sign-in starts without a stored web session.
            WebView webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }
}
