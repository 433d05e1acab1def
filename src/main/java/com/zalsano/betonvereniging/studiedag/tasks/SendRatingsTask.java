/*
 * Submits the locally saved ratings for one item to private.svc/schedules/categories/rate. Once
 * the server accepts them, it writes each one back locally with a true flag and the evaluation
 * message. The category ids come from the constructor's set, and each rating value is read from
 * the database through the prepared queries, both before and after the request. The current user
 * id decides the identity: -1 switches to the User-Token header and leaves userId out of the body.
 * The status becomes OK only after a 2xx reply and successful local writes.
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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRatingsTask extends BaseAsyncTask<RequestResult> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * These are the category ids to send. A HashSet has no fixed order, so the order of the
     * ratings array can differ between runs.
     */
    private HashSet<Integer> ratingsIds;
    private int itemId;
    private int actionType;
    private String message;

    public SendRatingsTask(Context context, int itemId, int actionType, String message, HashSet<Integer> ratingsIds) {
        super(context, true);
        this.ratingsIds = ratingsIds;
        this.itemId = itemId;
        this.actionType = actionType;
        this.message = message;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {

        // The helper serves both the URL lookup and the rating queries, so it must stay open until
        // the finally block.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult result = null;
        try {
            int userId = NetworkingUtils.getCurrentUserId();

            result = new RequestResult();
            result.setStatus(RequestResult.Status.ERROR);

            try {
                JSONObject json = new JSONObject();
                json.put("id", itemId);
                JSONArray ratingsArray = new JSONArray();
                for (Integer ratingItemId : ratingsIds) {
                    JSONObject kpiJson = new JSONObject();
                    // Each entry pairs a category id with its stored rating for this item and
                    // action type. An empty set sends an empty ratings array.
                    kpiJson.put("rate", dbHelper.getPreparedQueries().getSavedRating(ratingItemId, itemId, actionType));
                    kpiJson.put("categoryId", ratingItemId);
                    ratingsArray.put(kpiJson);
                }
                json.put("ratings", ratingsArray);
                json.put("evaluation", message);
                // The user id is sent as a string, so 42 becomes "42".
                if (userId != -1) json.put("userId", String.valueOf(userId));

                httpHeaders.put("Accept", "json");
                httpHeaders.put("Content-Type", "application/json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                // -1 means no user is signed in, so a User-Token header identifies the caller
                // instead of Authorization.
                if (userId == -1) {
                    //send User-Token
                    httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
                } else {
                    //send Authorization
                    ViewUtils.addAuthorization(httpHeaders);
                }
                httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

                NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "private.svc/schedules/categories/rate"), null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(json.toString());
                NetworkResponse response = Network.doRequest(request);
                int code =response.getResponseCode();
                if (code >= 200 && code < 300) {
                    //result OK
                    for (Integer ratingItemId : ratingsIds) {
                        // Each rating is rewritten with the value just read back, true and the
                        // message. An exception here skips the OK status below, even though the
                        // server has accepted the request.
                        dbHelper.getPreparedQueries().saveRating(ratingItemId, itemId, actionType, dbHelper.getPreparedQueries().getSavedRating(ratingItemId, itemId, actionType), true, message);
                    }
                    result.setStatus(RequestResult.Status.OK);
                } else {
                    // An error body that is not JSON throws here. The catch logs it and the status
                    // stays ERROR.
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
