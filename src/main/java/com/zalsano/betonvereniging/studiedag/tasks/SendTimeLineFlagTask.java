/*
 * Sends a set or unset flag either for a timeline message or for a reaction, and returns true only
 * on a 2xx reply. The boolean message field picks between the two endpoints, while the same id
 * fills the {id} placeholder in both. The body holds only the set flag. The ORMLite helper
 * resolves the URL and is released in finally. Error bodies go to Network.handleAndShowError, and
 * exceptions are printed and leave the result false.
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
 * Asynctask that posts the flag that is set/unset to a message
 *
 */

public class SendTimeLineFlagTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private boolean set;
    private int messageId;
    /**
     * Not text: true targets the message flag endpoint and false targets the reaction flag
     * endpoint.
     */
    private boolean message;

    /**
     * messageId is the id put into the URL; when message is false, it is the id of a reaction.
     */
    public SendTimeLineFlagTask(Context ctx, int messageId, boolean set, boolean message) {
        super(ctx, true);
        this.messageId = messageId;
        this.set = set;
        this.message = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;

        //add headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        // Sent as the literal string "true", the same as the other timeline tasks.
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
            String url = ApiUrls.get(databaseHelper, message ? "timeline.svc/timeline/{id}/flag" : "timeline.svc/timeline/reactions/{id}/flag")
                    .replace("{id}", String.valueOf(message ? messageId : messageId));
            // Built from the endpoint chosen above. For example, message false and id 7 give a
            // path ending in timeline/reactions/7/flag, and message true with the same id gives
            // one ending in timeline/7/flag.
            NetworkRequest request = new NetworkRequest(url, null,
                    NetworkRequest.Method.POST, httpHeaders);
            request.setData(jObject.toString());

            //read result
            NetworkResponse response = Network.doRequest(request);

            int code = response.getResponseCode();
            // A status from 200 to 299 returns true. For other codes the error body is parsed and
            // shown; a parse failure is caught below and the result stays false.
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
            // Runs on every path, pairing with the getHelper call above.
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return result;
    }

}
