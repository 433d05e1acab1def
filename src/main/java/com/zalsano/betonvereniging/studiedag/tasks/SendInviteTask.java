/*
 * Creates an invitation on the server by posting JSON to ey.svc/invitation with the Authorization
 * header. The body holds a title, a description, a from/till range, the invited user ids and an
 * optional location. doInBackground returns true only for a 2xx reply. Other replies have their
 * JSON error shown, and exceptions are logged and yield false. The ORMLite helper is needed only
 * to resolve the URL and is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendInviteTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private String title;
    private String description;
    private String from;
    private String till;
    private int[] invitedIds;
    private int locationId;

    /**
     * from and till are passed through as strings; nothing here parses them or checks their
     * format.
     */
    public SendInviteTask(Context context, String title, String description, String from, String till, int[] invitedIds, int locationId) {
        super(context, true);
        this.title = title;
        this.description = description;
        this.from = from;
        this.till = till;
        this.invitedIds = invitedIds;
        this.locationId = locationId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        boolean result = false;
        try {

            JSONObject json = new JSONObject();
            // A null or empty title or description is left out of the body rather than sent as an
            // empty string.
            if (!TextUtils.isEmpty(title)) json.put("title", title);
            if (!TextUtils.isEmpty(description)) json.put("description", description);
            json.put("from", from);
            json.put("till", till);
            JSONArray array = new JSONArray();
            // Each id is copied in order, so {4, 7} becomes [4,7]. An empty array sends an empty
            // list, and a null array throws, which makes the task return false.
            for (int id : invitedIds) array.put(id);
            json.put("invitedIds", array);
            // -1 means there is no location, so the location-id key is left out.
            if (locationId != -1) json.put("location-id", locationId);

            NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "ey.svc/invitation"), null, NetworkRequest.Method.POST, httpHeaders);
            request.setData(json.toString());
            NetworkResponse response = Network.doRequest(request);
            int code =response.getResponseCode();
            if (code >= 200 && code < 300) {
                result = true;
            } else {
                // An error body that is not JSON throws here. The outer catch logs it and the task
                // returns false without showing anything.
                JSONObject errorJSON = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), errorJSON);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
