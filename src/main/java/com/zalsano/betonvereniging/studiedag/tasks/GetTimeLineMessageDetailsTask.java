/*
 * Downloads the details of one timeline message (likes, reactions and the message's own fields)
 * and mirrors them into local SQLite tables. doInBackground requests the message by id. On a 2xx
 * response with a body, it passes the JSON to fetchTimeLineMessagesDetails; otherwise it passes
 * the body to Network.handleAndShowError. fetchTimeLineMessagesDetails runs inside one
 * transaction. It can clear the message's likes first, then upserts likes and reactions, and
 * forwards the message fields to GetTimeLineMessagesTask.fetchTimeLineMessages as a one-item
 * update. It can finally delete reactions that the response no longer lists.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTimeLineMessageDetailsTask extends BaseAsyncTask<Boolean> {

    /**
     * Substituted into the request URL and used as the parent key for the like and reaction rows.
     */
    private int messageId;
    /**
     * Only passed through, so the message row is stored under this event.
     */
    private int eventId;

    public GetTimeLineMessageDetailsTask(Context context, boolean needProgress, int messageId, int eventId) {
        super(context, needProgress);
        this.messageId = messageId;
        this.eventId = eventId;
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        final HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        Boolean success = false;

        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {

            // For example, messageId 42 turns "timeline.svc/timeline/{id}" into
            // "timeline.svc/timeline/42".
            String address =  ApiUrls.get(dbHelper, "timeline.svc/timeline/{id}").replace("{id}", String.valueOf(messageId));

            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    address, null, NetworkRequest.Method.GET, httpHeaders));

            String data = response.readResponse();
            int respCode = response.getResponseCode();

            // In the error branch the body is parsed as JSON as well. An empty or non-JSON body
            // makes that parse throw, and the catch swallows it without showing an error.
            if(respCode >= 200 && respCode < 300 && !(TextUtils.isEmpty(data))) {
                JSONObject jsonObject = new JSONObject(data);
                // Passing true means likes and reactions missing from this response are removed
                // locally.
                fetchTimeLineMessagesDetails(jsonObject, dbHelper, messageId, true, eventId);
                success = true;

            } else {
                JSONObject jsonObject = new JSONObject(data);
                Network.handleAndShowError(getContext(), jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }

    /**
     * Alters jsonObject by removing its "reactions" key. A JSON or date-parse failure throws
     * before setTransactionSuccessful, so no insert or delete from this call is committed.
     * fetchTimeLineMessages opens its own transaction on the same database, which Android nests
     * inside this one.
     */
    public static void fetchTimeLineMessagesDetails(JSONObject jsonObject,
                                                    SQLiteDataHelper dbHelper,
                                                    int messageId,
                                                    boolean deleteNotInTheList,
                                                    int eventId) throws JSONException, SQLException, ParseException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> dao = dbHelper.getReactionsDAO();
            ContentValues likes = new ContentValues();
            ContentValues reactions = new ContentValues();

            if (deleteNotInTheList){
                // Removes every stored like of this message, so the "likes" array below replaces
                // the stored set rather than adding to it.
                dbHelper.deleteItems(String.valueOf(messageId), "TimeLineMessagesLikes", "message");
            }
            Set<Integer> reactionsIds = new HashSet<>();
            if (jsonObject.has("likes")) {
                JSONArray likesArray = jsonObject.getJSONArray("likes");
                for (int j = 0; j < likesArray.length(); j++) {
                    // The same ContentValues is reused, and both keys are overwritten each pass,
                    // so each insert carries only the current user id.
                    likes.put("message", messageId);
                    likes.put("user", likesArray.getInt(j));
                    db.insertWithOnConflict("TimeLineMessagesLikes", null, likes, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            if(jsonObject.has("reactions")) {
                JSONArray reactionArray = jsonObject.getJSONArray("reactions");
                for (int i = 0; i < reactionArray.length(); i++){
                    JSONObject data = reactionArray.getJSONObject(i);
                    // A reaction without an "id" gets 0 from optInt.
                    int reactionId = data.optInt("id");
                    reactionsIds.add(reactionId);
                    // The stored row is read before it is replaced, so a locally set flag carries
                    // into the new row; a reaction not yet stored starts unflagged.
                    TimeLineMessageReactionModel oldModel = dao.queryForId(reactionId);
                    reactions.put("_id", reactionId);
                    reactions.put("message", data.optString("message"));
                    reactions.put("user_id", data.optInt("userId"));
                    reactions.put("parent_message_id", messageId);
                    // A postedAtUtc value that fails to parse throws ParseException and aborts the
                    // whole transaction.
                    reactions.put("postedAt", DateUtils.getUTCFormJSON().parse(data.optString("postedAtUtc")).getTime());
                    reactions.put("is_flaged", oldModel != null && oldModel.isFlagged());

                    db.insertWithOnConflict("TimeLineMessageReactie", null, reactions, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                // Without this key, fetchTimeLineMessages' optInt("reactions", -1) returns -1 and
                // the count is read from "reactionsNumber" instead.
                jsonObject.remove("reactions");
                }

            // A "userId" field marks a response that carries the message itself. Wrapping it
            // reuses the list upsert; for example, {"id":42,"userId":7,...} becomes {"updated":
            // [{"id":42,"userId":7,...}], "deleted": []}. Passing false keeps the stored cheers
            // flag.
            if (jsonObject.optInt("userId", -1) != -1){
                String resp = String.format("{\"updated\": [%s], \"deleted\": []}", jsonObject);
                GetTimeLineMessagesTask.fetchTimeLineMessages(new JSONObject(resp), dbHelper, false, eventId);
            }

            if (deleteNotInTheList){
                // Deletes this message's reactions whose ids were not collected above, so the
                // local set matches the response.
                DeleteBuilder<TimeLineMessageReactionModel, Integer> reactionsBuilder = dao.deleteBuilder();
                reactionsBuilder.where().notIn("_id", reactionsIds).and().eq("parent_message_id", messageId);
                reactionsBuilder.delete();
            }
            // Without this, endTransaction rolls back every insert and delete made above.
            db.setTransactionSuccessful();
            }

            finally {
                db.endTransaction();
            }

        }

}
