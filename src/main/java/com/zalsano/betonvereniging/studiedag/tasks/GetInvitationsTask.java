/*
 * Downloads the invitation list from the server on a background thread and mirrors it into the
 * local ORMLite database. doInBackground builds the request headers, reads the JSON array response
 * and hands it to fetchInvitations. fetchInvitations upserts each invitation together with its
 * embedded meeting, then deletes stored invitations whose ids were absent from the response. Each
 * method takes its own helper reference from OpenHelperManager and releases it in a finally block,
 * which keeps gets and releases balanced. Failures are printed and swallowed, and the task
 * produces no result.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingModel;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInvitationsTask extends BaseAsyncTask<Void> {

    /**
     * Filled on each run of doInBackground; put overwrites existing keys, so a repeated run does
     * not stack duplicate headers.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();

    public GetInvitationsTask(Context context) {
        super(context, false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        ViewUtils.addAuthorization(httpHeaders);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String data = Network.doRequest(new NetworkRequest(ApiUrls.get(dbHelper, "ey.svc/invitations"), null, NetworkRequest.Method.GET, httpHeaders)).readResponse();
            fetchInvitations(new JSONArray(data));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }

    private void fetchInvitations(JSONArray jsonInvitations) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<InvitationModel, Integer> dao = dbHelper.getInvitationsDao();
            RuntimeExceptionDao<MeetingModel, Integer> meetingDao = dbHelper.getMeetingsDao();
            final Set<Integer> ids = new HashSet<Integer>();
            for (int i = 0; i < jsonInvitations.length(); i++) {
                JSONObject jsonInvitation = jsonInvitations.getJSONObject(i);
                InvitationModel invitationModel = new InvitationModel();
                // optInt returns 0 when the key is missing, so an invitation without an id is
                // stored and kept under id 0.
                int id = jsonInvitation.optInt("id");
                invitationModel.setId(id);
                ids.add(id);
                invitationModel.setAuthorId(jsonInvitation.optInt("authorId"));
                invitationModel.setMeetingId(jsonInvitation.optInt("meetingId"));
                // A state other than 0, 1 or 2 matches no case, so setState is never called for
                // that invitation.
                switch (jsonInvitation.optInt("state")) {
                    case 0:
                        invitationModel.setState(InvitationModel.State.UNKNOWN);
                        break;
                    case 1:
                        invitationModel.setState(InvitationModel.State.ACCEPTED);
                        break;
                    case 2:
                        invitationModel.setState(InvitationModel.State.DECLINED);
                        break;
                }
                try {
                    // Carries over the stored isNew flag so a refresh does not mark already seen
                    // invitations as new again. Only an id absent from the table counts as new. If
                    // the query throws, the error is printed and the flag is left unset.
                    List<InvitationModel> invitationModels = dao.queryBuilder().where().eq("_id", id).query();
                    if (invitationModels.isEmpty()) {
                        invitationModel.setIsNew(true);
                    } else {
                        invitationModel.setIsNew(invitationModels.get(0).isNew());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonInvitation.optJSONObject("meeting") != null) {
                    JSONObject jsonMeeting = jsonInvitation.optJSONObject("meeting");
                    MeetingModel meetingModel = new MeetingModel();
                    // The meeting row is keyed by the nested object's own meetingId, which can
                    // differ from the invitation's top-level meetingId.
                    meetingModel.setId(jsonMeeting.optInt("meetingId"));
                    meetingModel.setLocationID(jsonMeeting.optInt("location-id"));
                    meetingModel.setTitle(jsonMeeting.optString("title"));
                    invitationModel.setDescription(jsonMeeting.optString("description"));
                    String timeField;
                    // Times are parsed only when non-empty. A malformed value throws
                    // ParseException, which ends the whole loop, so later invitations are not
                    // saved.
                    if (!TextUtils.isEmpty(timeField = jsonMeeting.optString("from"))) {
                        meetingModel.setStartTime(DateUtils.PROGRAMS.parse(timeField));
                    }
                    if (!TextUtils.isEmpty(timeField = jsonMeeting.optString("till"))) {
                        meetingModel.setEndTime(DateUtils.PROGRAMS.parse(timeField));
                    }
                    meetingDao.createOrUpdate(meetingModel);
                }
                // Inserts or updates by id, so the row is replaced with the server's current
                // values plus the carried-over isNew flag.
                dao.createOrUpdate(invitationModel);
            }
            // Remove stored invitations that are no longer returned by the server
            DeleteBuilder<InvitationModel, Integer> deleteBuilder = dao.deleteBuilder();
            // ids holds every id from this response, for example 3 and 7, so any stored invitation
            // with another id is removed. Meetings are never pruned here.
            deleteBuilder.where().notIn("_id", ids);
            deleteBuilder.delete();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
