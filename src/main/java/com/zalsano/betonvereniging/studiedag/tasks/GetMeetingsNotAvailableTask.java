/*
 * Requests unavailable meeting times and stores them as MeetingNotAvailable rows for the userId
 * given at construction, replacing that user's existing rows. doInBackground sends an authorized
 * GET to the meetings-time endpoint and passes the meetings array to fetchInvitations. That method
 * turns each item into a model with optional start and end times, deletes the user's stored rows
 * and writes the new ones through an ORMLite DAO. Any failure is only logged.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingNotAvailable;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMeetingsNotAvailableTask extends BaseAsyncTask<Void> {

    /**
     * Used only to tag the stored rows and to select which rows to delete; it is not sent with the
     * request.
     */
    private int userId;

    public GetMeetingsNotAvailableTask(Context context, int userId) {
        super(context, true);
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Void... params) {

        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        ViewUtils.addAuthorization(httpHeaders);

        // ORMLite's OpenHelperManager counts references, so each getHelper, here and in
        // fetchInvitations, is paired with its own releaseHelper in a finally block.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {

            String data;

            data = Network.doRequest(new NetworkRequest(
                    ApiUrls.get(dbHelper, "ey.svc/meetings-time"),
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders)).readResponse();

            // A missing meetings key or malformed JSON throws before anything is deleted, and the
            // catch below only prints the trace.
            fetchInvitations(new JSONObject(data).getJSONArray("meetings"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return null;
    }

    private void fetchInvitations(JSONArray invitations) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            RuntimeExceptionDao<MeetingNotAvailable, Integer> dao = dbHelper.getMeetingNotAvailableDao();

            // Every item is parsed before the stored rows are touched, so a parse error part way
            // through leaves the existing rows in place.
            List<MeetingNotAvailable> models = new ArrayList<>();

            JSONObject json;
            MeetingNotAvailable model;

            for (int i = 0, size = invitations.length(); i < size; ++i) {
                json = invitations.getJSONObject(i);

                model = new MeetingNotAvailable();
                model.setUserId(userId);

                // start-time and end-time are optional: an empty or missing value leaves that
                // field unset, while text that DateUtils.PROGRAMS can't parse throws
                // ParseException.
                String startTime = json.optString("start-time");

                if (!TextUtils.isEmpty(startTime)) {
                    model.setStartTime(DateUtils.PROGRAMS.parse(startTime));
                }

                String endTime = json.optString("end-time");

                if (!TextUtils.isEmpty(endTime)) {
                    model.setEndTime(DateUtils.PROGRAMS.parse(endTime));
                }

                models.add(model);
            }

            // All rows for the user are removed before inserting, so an empty array clears them.
            DeleteBuilder<MeetingNotAvailable, Integer> db = dao.deleteBuilder();
            db.where().in("userId", userId);
            db.delete();

            for (MeetingNotAvailable item : models) {
                dao.createOrUpdate(item);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
