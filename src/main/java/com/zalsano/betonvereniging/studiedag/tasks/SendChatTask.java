/*
 * Posts one private chat message to a recipient and reports the outcome as a RequestResult status
 * rather than a boolean. The text and recipient id are fixed at construction. doInBackground adds
 * Authorization to the headers, posts {text, recipientId} as JSON to
 * meetandmatchsecure.svc/private/messages, and maps the reply code to OK, NEED_AUTH or ERROR. The
 * ORMLite helper is released in finally.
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

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class SendChatTask extends BaseAsyncTask<RequestResult> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String text;
    private int recipientId;

    /**
     * testString becomes the message text and userId becomes the recipient id.
     */
    public SendChatTask(Context context, String testString, int userId) {
        super(context, false);
        text = testString;
        recipientId = userId;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        // The Authorization header is the only identification sent; there is no User-Token
        // fallback here.
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult result = null;
        try {
            // The status starts as OK. A 401 reply changes it to NEED_AUTH, and any other failure
            // or an exception to ERROR.
            result = new RequestResult();
            result.setStatus(RequestResult.Status.OK);
            try {
                JSONObject json = new JSONObject();
                json.put("text", text);
                json.put("recipientId", recipientId);

                NetworkRequest request = new NetworkRequest(
                        ApiUrls.get(dbHelper, "meetandmatchsecure.svc/private/messages"),
                        null,
                        NetworkRequest.Method.POST,
                        httpHeaders);
                request.setData(json.toString());
                NetworkResponse response = Network.doRequest(request);
                // Only 201 Created counts as success, so a 200 reply is treated as an error.
                if (response.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                    result.setStatus(response.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ? RequestResult.Status.NEED_AUTH : RequestResult.Status.ERROR);
                    // If this body is not JSON, the parse throws and the catch below overwrites
                    // NEED_AUTH with ERROR. A 401 with a non-JSON body therefore ends as ERROR.
                    JSONObject errorJSON = new JSONObject(response.readResponse());
                    // The server error is shown only when the body carries a non-null error_id;
                    // otherwise only the status changes.
                    if (!errorJSON.isNull("error_id")) {
                        Network.handleAndShowError(getContext(), errorJSON);
                    }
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
}
