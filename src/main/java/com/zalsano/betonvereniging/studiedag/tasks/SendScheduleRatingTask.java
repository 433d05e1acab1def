/*
 * Posts a numeric rating and an evaluation text for one schedule item to the server on a
 * background thread, and reports the outcome as a RequestResult. doInBackground first takes the
 * ORMLite helper, which ApiUrls.get needs to resolve the endpoint. It then builds the common
 * headers and picks a token header or the authorization header depending on the current user id.
 * Finally it sends the JSON body as a POST and turns a 2xx status into OK. The helper is released
 * in the outer finally block, so each getHelper call is matched by releaseHelper even when the
 * request fails.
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
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asynctask that posts rating of schedules
 *
 */

public class SendScheduleRatingTask extends BaseAsyncTask<RequestResult> {

    /**
     * Held on the instance and filled inside doInBackground; put overwrites values under the same
     * keys.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private int rating;
    private int id;
    private String message;

    /**
     * The schedule id, score and text are stored here and only serialized later, into the JSON
     * fields id, rate and evaluation.
     */
    public SendScheduleRatingTask(Context ctx, int rating, int id, String mes) {
        super(ctx, true);
        this.rating = rating;
        this.id = id;
        this.message = mes;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        // Acquired before the try so the finally block can release it; it is used only to resolve
        // the endpoint URL.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            int userId = NetworkingUtils.getCurrentUserId();
            RequestResult result = new RequestResult();
            // The status starts as ERROR, so every failure path (a non-2xx reply, a JSON error or
            // a network exception) returns ERROR with no further assignment.
            result.setStatus(RequestResult.Status.ERROR);
            try {

                String user_token = "";

                //add headers
                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                //check if User-Token needs to be added
                if (userId == -1) {
                    // A current user id of -1 is treated as no logged-in user, so the request
                    // carries the stored user token; otherwise the else branch adds the
                    // authorization header instead.
                    user_token = NetworkingUtils.getUserToken();
                    httpHeaders.put("User-Token", user_token);
                } else {
                    ViewUtils.addAuthorization(httpHeaders);
                }

                //fill post data
                JSONObject jObject = new JSONObject();
                jObject.put("id", id);
                jObject.put("rate", rating);
                jObject.put("evaluation", message);

                //do request
                NetworkRequest request = new NetworkRequest(ApiUrls.get(databaseHelper, "private.svc/schedules/rate"), null,
                        NetworkRequest.Method.POST, httpHeaders);
                request.setData(jObject.toString());

                //read result
                NetworkResponse response = Network.doRequest(request);

                int code = response.getResponseCode();
                // Any status from 200 to 299 counts as success, for example 204. Other codes have
                // their body parsed as JSON for the error display; a body that is not JSON throws,
                // the exception is caught below, and the status stays ERROR.
                if (code >= 200 && code < 300) {
                    result.setStatus(RequestResult.Status.OK);
                } else {
                    Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        } finally {
            // Releases only when a helper was obtained, pairing with the getHelper call above.
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
