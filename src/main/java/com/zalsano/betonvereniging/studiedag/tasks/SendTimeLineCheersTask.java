/*
 * Sends a set or unset cheer for one timeline message and returns true only when the server
 * answers with a 2xx status. The message id is placed into the URL path, and the JSON body carries
 * only the boolean set field. The ORMLite helper is held just long enough to resolve the endpoint
 * and is released in finally. Unlike the rating and team tasks, this request also sends a
 * Deny-Cache header.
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
 * Asynctask that posts the cheers that are set/unset to a message
 *
 */

public class SendTimeLineCheersTask extends BaseAsyncTask<Boolean> {

    /**
     * Instance map filled on each run of doInBackground.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private boolean set;
    private int messageId;

    /**
     * messageId fills the {id} placeholder of the URL; set is sent unchanged as the body's "set"
     * field.
     */
    public SendTimeLineCheersTask(Context ctx, int messageId, boolean set) {
        super(ctx, true);
        this.messageId = messageId;
        this.set = set;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;

        //add headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        // Sent as the literal string "true" with every cheer request.
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            //fill post data
            JSONObject jObject = new JSONObject();

            //fill set flag
            jObject.put("set", set);

            //do request
            String url = ApiUrls.get(databaseHelper, "timeline.svc/timeline/{id}/like").replace("{id}", String.valueOf(messageId));
            // The {id} placeholder in the resolved URL is replaced with the message id; for
            // example, id 42 gives a path ending in timeline/42/like.
            NetworkRequest request = new NetworkRequest(url, null,
                    NetworkRequest.Method.POST, httpHeaders);
            request.setData(jObject.toString());

            //read result
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            // A status from 200 to 299 returns true. Any other code shows the parsed error body,
            // and a body that is not JSON ends in the catch block with false.
            if (code >= 200 && code < 300) {
                //if no errors, success
                result = true;
            } else {
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));

                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the helper taken above, whichever path the try block took.
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return result;
    }

}
