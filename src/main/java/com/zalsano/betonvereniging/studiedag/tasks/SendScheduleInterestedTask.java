/*
 * Marks or unmarks the signed-in user's interest in one schedule entry by posting {scheduleId,
 * isDeleted} to meetandmatchsecure.svc/user/schedules/interested. Nothing is sent unless the
 * current user id is above 0; otherwise the task returns false. Success is any 2xx reply. Failures
 * show no error, and exceptions are only logged. The caller passes the base task's boolean option
 * through the constructor.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SendScheduleInterestedTask extends BaseAsyncTask<Boolean> {

    private boolean isDeleted;
    private int id;

    /**
     * scheduleId is stored as id and sent in the body as scheduleId.
     */
    public SendScheduleInterestedTask(Context context, boolean showDialog, int scheduleId, boolean isDeleted) {
        super(context, showDialog);
        this.id = scheduleId;
        this.isDeleted = isDeleted;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Only Accept and the event code are set here. Authorization is added later, once a user
        // id above 0 is known.
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        boolean result = false;
        try {

            int userId = NetworkingUtils.getCurrentUserId();
            // A user id of 0 or below, such as -1, skips the request entirely, and the method
            // returns false.
            if (userId > 0) {
                ViewUtils.addAuthorization(httpHeaders);
                JSONObject json = new JSONObject();
                json.put("scheduleId", id);
                json.put("isDeleted", isDeleted);

                String url = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user/schedules/interested");

                NetworkRequest request = new NetworkRequest(url,null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(json.toString());
                NetworkResponse response = Network.doRequest(request);
                int code =response.getResponseCode();
                // Any other code leaves false; no error body is read or shown.
                if (code >= 200 && code < 300) {
                    //server saved OK
                    result = true;
                }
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
