/*
 * Sends a password change as a PUT to a URL supplied by the caller, with a JSON body holding the
 * old and new passwords. The headers carry the event code, the current language and the user's
 * authorization. The result is OK only for a 2xx reply. Any other status shows the server's error
 * message, and any exception leaves the result at ERROR.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordTask extends BaseAsyncTask<RequestResult> {

    private String oldPassword;
    private String newPassword;
    private String url;

    /**
     * Filled on each doInBackground call; a key that is put again overwrites its earlier value.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    public ChangePasswordTask(Context context, String url, String oldPassword, String newPassword) {
        // Uses the context-only constructor, so no progress dialog is shown.
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.url = url;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        // The status stays ERROR unless the server accepts the change.
        RequestResult requestResult = new RequestResult();
        requestResult.setStatus(RequestResult.Status.ERROR);
        try {
            JSONObject data = new JSONObject();
            data.put("oldPassword", oldPassword);
            data.put("newPassword", newPassword);
            // The URL is used exactly as given rather than resolved through ApiUrls.
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.PUT, httpHeaders);
            request.setData(data.toString());
            NetworkResponse response = Network.doRequest(request);
            int statusCode = response.getResponseCode();
            if(statusCode >= 200 && statusCode < 300) {
                requestResult.setStatus(RequestResult.Status.OK);
            } else {
                // An error body that is not JSON throws here, and the result then stays ERROR
                // without any message shown.
                JSONObject error = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), error);
            }
        }
        catch (Exception e) {
            // Exceptions are only logged; callers see the ERROR status.
            e.printStackTrace();
        }
        return requestResult;
    }
}
