/*
 * Adds a content item to the user's personal collection or removes it, first on the server and
 * then in the local database. One flag chooses POST for attach or DELETE for removal, both on the
 * same per-item endpoint. On a 2xx reply, the local MyContent row gets its flag set to that same
 * value and is saved. A non-2xx reply has its body shown through the shared error display, and any
 * exception returns false.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Task to attach content to or remove it from the user's My collection
 */
public class AttachOrDeleteMyContentTask extends BaseAsyncTask<Boolean> {

    /**
     * Id of the content item, used both in the URL and as the key of the local row.
     */
    private int id;
    /**
     * True to attach with POST, false to remove with DELETE. It is also the value written to the
     * local row after success.
     */
    private boolean attach;

    public AttachOrDeleteMyContentTask(Context context, int id, boolean attach) {
        // Passing true makes the base class create a progress dialog that can cancel this task.
        super(context, true);
        this.id = id;
        this.attach = attach;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The {id} placeholder is filled before the path is resolved, so id 42 gives
            // meetandmatchsecure.svc/mycontent/42.
            String url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/mycontent/{id}".replace("{id}", String.valueOf(id)));
            NetworkRequest request = new NetworkRequest(url, null, attach?NetworkRequest.Method.POST:NetworkRequest.Method.DELETE, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            int statusCode = response.getResponseCode();

            if(statusCode >= 200 && statusCode < 300) {
                // The local row is changed only after the server confirms, so a rejected call
                // leaves local state as it was.
                MyContent model = dbHelper.getMyContentDAO().queryForId(id);
                model.setMy(attach);
                dbHelper.getMyContentDAO().createOrUpdate(model);
                return true;
            } else {
                // The error body is parsed as JSON. If it does not parse, the catch logs the
                // exception and false is returned without any message shown.
                JSONObject error = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), error);
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The release in finally keeps getHelper and releaseHelper paired on every exit path.
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return false;
    }
}
