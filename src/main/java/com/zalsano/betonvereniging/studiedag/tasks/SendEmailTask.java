/*
 * Sends a name, an email address and a message to mail.svc/v2/email, tagged with an action type
 * and an entity id, and returns a RequestResult. The request has no Authorization or User-Token
 * header, only the event code, language and JSON content headers. On a non-2xx reply the server
 * error is shown. Every failure, exceptions included, leaves the status at ERROR. The constructor
 * is protected, so instances come from subclasses or from this package.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendEmailTask extends BaseAsyncTask<RequestResult> {

    private String name;
    private String email;
    private String message;
    private int id;
    private int actionType;

    /**
     * id is sent as entityId and actionType under its own name. Neither value is checked here.
     */
    protected SendEmailTask(Context context, String name, String email, String message, int id, int actionType) {
        super(context, true);
        this.name = name;
        this.email = email;
        this.message = message;
        this.id = id;
        this.actionType = actionType;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        // The headers are a local map, built fresh for each run.
        final HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult result = null;
        try {
            result = new RequestResult();
            // The status starts as ERROR and becomes OK only after a 2xx reply; the error branch
            // also displays the server error.
            result.setStatus(RequestResult.Status.ERROR);
            try {
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("email", email);
                json.put("message", message);
                json.put("actionType", actionType);
                json.put("entityId", id);

                NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "mail.svc/v2/email"), null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(json.toString());
                NetworkResponse response = Network.doRequest(request);
                int code =response.getResponseCode();
                // A code from 200 to 299 means success: 201, for example, sets OK, while 400 keeps
                // ERROR and shows the server error.
                if (code >= 200 && code < 300) {
                    result.setStatus(RequestResult.Status.OK);
                } else {
                    // An error body that is not JSON throws here. The catch only logs it, so the
                    // status stays ERROR and nothing is shown.
                    JSONObject errorJSON = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), errorJSON);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
