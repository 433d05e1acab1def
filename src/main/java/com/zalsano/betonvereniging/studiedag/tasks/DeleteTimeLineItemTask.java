/*
 * Deletes a timeline message or a reaction on the server with an HTTP DELETE in the background,
 * returning true only for a 2xx response. The message flag picks the endpoint template and the
 * item id fills its {id} placeholder; the SQLite helper is borrowed only to resolve that URL.
 * Non-2xx responses are parsed as JSON and passed to Network.handleAndShowError, and any exception
 * yields false.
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

public class DeleteTimeLineItemTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders;
    private int itemId;
    private boolean message;

    public DeleteTimeLineItemTask(Context context, int itemId, boolean message) {
        super(context, true);
        this.httpHeaders = new HashMap<String, String>();
        this.itemId = itemId;
        this.message = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        // Unlike the bucket-list task, authorization is always added here; there is no User-Token
        // path.
        ViewUtils.addAuthorization(this.httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        boolean status;
        try {
            // message picks the template: true gives timeline.svc/timeline/{id}, false the
            // reactions path; e.g. itemId 17 with message false ends in timeline/reactions/17
            // after the replace below.
            String url = ApiUrls.get(dbHelper, this.message ? "timeline.svc/timeline/{id}" : "timeline.svc/timeline/reactions/{id}");
            if (this.message) {
            }
            url = url.replace("{id}", String.valueOf(this.itemId));
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.DELETE, httpHeaders);
            final NetworkResponse response = Network.doRequest(request);
            final int code = response.getResponseCode();
            // Any 2xx status is success; the body is read only on failure.
            if (code >= 200 && code < 300) {
                status = true;
            } else {
                final String error = response.readResponse();
                // A non-JSON error body throws here and is turned into false by the catch, with no
                // error shown.
                JSONObject jObject = new JSONObject(error);
                Network.handleAndShowError(this.getContext(), jObject);
                status = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        } finally {
            // Balances the getHelper call above even when the request throws.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return status;
    }
}
