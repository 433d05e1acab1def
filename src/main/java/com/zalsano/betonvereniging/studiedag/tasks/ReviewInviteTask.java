/*
 * Sends the user's accept or decline decision for an invitation to the server. On a 2xx reply it
 * saves the new state to the local invitation table and returns true; every other outcome returns
 * false. On acceptance, the reply body is first imported as program data through DiffUpdateTask,
 * and only then is the invitation state written. Non-2xx replies are parsed and handed to Network
 * for display.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class ReviewInviteTask extends BaseAsyncTask<Boolean> {

    private int invitationId;
    private int invitedId;
    private boolean isAccepted;
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public ReviewInviteTask(Context context, int invitationId, int invitedId, boolean isAccepted) {
        super(context, true);
        this.invitationId = invitationId;
        this.invitedId = invitedId;
        this.isAccepted = isAccepted;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        // Adds the authorization headers to the same map, since the review endpoint requires an
        // authenticated user.
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            JSONObject data = new JSONObject();

            data.put("invitedId", invitedId);
            // State is encoded as 1 for accepted and 2 for declined.
            data.put("state", isAccepted ? 1 : 2);

            // The {id} placeholder is filled after the URL lookup; for example, invitationId 42
            // gives ".../ey.svc/invitation/42/review".
            final String reviewUrl = ApiUrls.get(dbHelper, "ey.svc/invitation/{id}/review").replace("{id}", String.valueOf(invitationId));

            NetworkRequest request = new NetworkRequest(reviewUrl, null, NetworkRequest.Method.POST, httpHeaders);
            request.setData(data.toString());
            NetworkResponse response = Network.doRequest(request);

            int responseCode = response.getResponseCode();
            // Accepts any 2xx status, from 200 to 299.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                if(isAccepted) {
                    // On acceptance the server returns the program item. It is wrapped in the sync
                    // payload shape so that fetchPrograms can import it.
                    final String userData = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", response.readResponse());
                    DiffUpdateTask.fetchPrograms(new JSONObject(userData), getContext(), dbHelper, true);
                }
                //store the new state locally
                InvitationModel inv = dbHelper.getInvitationsDao().queryForId(invitationId);
                inv.setState(isAccepted ? InvitationModel.State.ACCEPTED : InvitationModel.State.DECLINED);
                // createOrUpdate writes the row back with its new state.
                dbHelper.getInvitationsDao().createOrUpdate(inv);
                return true;
            } else {
                // Non-2xx bodies are expected to be JSON errors; a body that cannot be parsed
                // throws and is caught below. In both cases the method returns false.
                Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Pairs with the getHelper call, on success and on failure alike.
            if(dbHelper != null) OpenHelperManager.releaseHelper();
        }
        return false;
    }
}
