/*
 * Posts a reaction text under a parent timeline message and, on success, stores the returned
 * reaction locally. The parent id goes into the URL path, and an optional Reaction-Id header is
 * added when reactionId is not -1. A 2xx reply is wrapped as a reactions array and passed to
 * GetTimeLineMessageDetailsTask.fetchTimeLineMessagesDetails along with the parent id and eventId.
 * Any exception gives false, and the ORMLite helper is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asynctask that posts a reaction response to the timeline
 *
 */

public class SendTimeLineReactionTask extends BaseAsyncTask<Boolean> {

    /**
     * Filled on each run of doInBackground; put replaces values under existing keys.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private int reactionId;
    private String message;
    private int parentMessageId;
    private int eventId;

    /**
     * parentMessageId fills the URL path; eventId is used only when storing the returned reaction
     * locally.
     */
    public SendTimeLineReactionTask(Context ctx, int reactionId, String message, int parentMessageId, int eventId) {
        super(ctx, true);
        this.reactionId = reactionId;
        this.message = message;
        this.eventId = eventId;
        this.parentMessageId = parentMessageId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;

        //add headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        // A reactionId of -1 sends no Reaction-Id header.
        if (reactionId != -1)
            httpHeaders.put("Reaction-Id", String.valueOf(reactionId));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            //fill post data
            JSONObject jObject = new JSONObject();
            jObject.put("message", message);

            //do request
            String url = ApiUrls.get(databaseHelper, "timeline.svc/timeline/{id}/reactie").replace("{id}", String.valueOf(parentMessageId));
            // The {id} placeholder becomes the parent id; for example, 12 gives a path ending in
            // timeline/12/reactie.
            NetworkRequest request = new NetworkRequest(url, null,
                    NetworkRequest.Method.POST, httpHeaders);
            request.setData(jObject.toString());

            //read result
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            // On a 2xx reply, the response body is wrapped as the only element of a reactions
            // array. For example, {"id":3} becomes {"reactions": [{"id":3}]}, which is the shape
            // passed on for storage. Other codes have their body shown as an error.
            if (code >= 200 && code < 300) {
                //if no errors, set success
                String fixResponse = String.format("{\"reactions\": [%s]}", response.readResponse());

                //fetch data
                GetTimeLineMessageDetailsTask.fetchTimeLineMessagesDetails(new JSONObject(fixResponse), databaseHelper, parentMessageId, false, eventId);

                // Reached only after the local store returns without throwing.
                result = true;
            } else {
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));

                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();

            result = false;
        } finally {
            // Paired with the getHelper call above and run on every path, including the exception
            // path.
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return result;
    }

}
