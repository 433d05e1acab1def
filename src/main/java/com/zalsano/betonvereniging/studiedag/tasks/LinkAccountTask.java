/*
 * Links or unlinks one social account for the current user, or sends a reset for the user, on the
 * secure service. Callers set the action through the setters before running. The background step
 * builds authorized headers and picks the endpoint and HTTP method from the task type and the link
 * flag. Any reply other than 204 No Content is read as an error object and shown to the user. The
 * returned RequestResult is marked ERROR on any failure and is otherwise left as constructed.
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
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAccountTask extends BaseAsyncTask<RequestResult> {
    /**
     * Selects the endpoint; RESET ignores linkTo, accessString and rewrite.
     */
    public enum TaskType {RESET, LINKEDIN, TWITTER, FACEBOOK, GOOGLE}

    /**
     * Filled inside doInBackground; put overwrites existing keys, so running the same instance
     * again replaces the values rather than adding to them.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * Defaults to RESET, so a task run without setTaskType sends the reset request.
     */
    private TaskType type = TaskType.RESET;
    /**
     * True sends a POST with a JSON body; false sends a DELETE with no body to the same provider
     * endpoint.
     */
    private boolean linkTo = true;
    /**
     * Sent as the boolean "rewrite" field of the POST body.
     */
    private boolean rewrite = false;
    /**
     * Sent under a key that depends on the provider: screenName for TWITTER and token for the
     * other three.
     */
    private String accessString;

    public LinkAccountTask(Context context) {
        super(context, true);
    }

    public void setTaskType(TaskType type) {
        this.type = type;
    }

    public void setLinkTo(boolean linkTo) {
        this.linkTo = linkTo;
    }

    public void setRewrite(boolean rewrite) {
        this.rewrite = rewrite;
    }

    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        // Adds authorization to the shared header map. This must happen before the switch, because
        // every request below is built with this map.
        ViewUtils.addAuthorization(this.httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        RequestResult result = new RequestResult();

        try {
            NetworkRequest request = null;
            // The inner catch turns any failure into ERROR; the outer try exists only so the
            // helper is released in finally.
            try {
                JSONObject jsonRequest;
                String url;
                // Each case assigns request. A null type makes the switch itself throw, and the
                // catch then marks the result ERROR.
                switch (type) {
                    case RESET:
                        // Uses the custom RESET method on the user endpoint, with no body.
                        request = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user"), null, NetworkRequest.Method.RESET, this.httpHeaders);
                        break;
                    case LINKEDIN:
                        url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user/linkedin");
                        if (linkTo) {
                            jsonRequest = getObjectToSend("token");
                            request = new NetworkRequest(url, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsonRequest.toString());
                        } else request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        break;
                    case TWITTER:
                        url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user/twitter");
                        if (linkTo) {
                            jsonRequest = getObjectToSend("screenName");
                            request = new NetworkRequest(url, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsonRequest.toString());
                        } else request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        break;
                    case FACEBOOK:
                        url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user/facebook");
                        if (linkTo) {
                            jsonRequest = getObjectToSend("token");
                            request = new NetworkRequest(url, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsonRequest.toString());
                        } else request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        break;
                    case GOOGLE:
                        url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user/googleplus");
                        if (linkTo) {
                            jsonRequest = getObjectToSend("token");
                            request = new NetworkRequest(url, null, NetworkRequest.Method.POST, this.httpHeaders);
                            request.setData(jsonRequest.toString());
                        } else request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, this.httpHeaders);
                        break;
                }
                NetworkResponse response = Network.doRequest(request);
                // Only 204 counts as success; any other code, including 200, is parsed as an error
                // object and shown. A body that isn't JSON throws here, so the catch sets ERROR
                // without showing anything.
                if (response.getResponseCode() != 204) {
                    JSONObject jResponse = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), jResponse);
                    result.setStatus(RequestResult.Status.ERROR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result.setStatus(RequestResult.Status.ERROR);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return result;
    }

    /**
     * Builds the POST body. For example, key token, access abc and rewrite false give
     * {"token":"abc","rewrite":false}.
     */
    private JSONObject getObjectToSend(String accessStringKey) throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put(accessStringKey, accessString);
        jsonRequest.put("rewrite", rewrite);
        return jsonRequest;
    }
}
