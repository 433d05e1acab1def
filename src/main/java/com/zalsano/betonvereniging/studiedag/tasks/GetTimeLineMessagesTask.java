/*
 * Syncs the list of timeline messages for an event with the server, and provides static helpers
 * that write messages, tags and logo links into SQLite. With checkIsNewOnly, doInBackground only
 * calls the version endpoint and reports whether the code was 2xx. Otherwise it fetches changes
 * since the timestamp saved for the event, stores them via fetchTimeLineMessages, then saves the
 * new timestamp. fetchTimeLineMessages deletes removed messages together with their tag and image
 * relations. It then clears the relations of updated messages and upserts each updated row,
 * calling fetchTagsRelations and fetchLogos for every message. GetTimeLineMessageDetailsTask also
 * calls fetchTimeLineMessages, for a single message.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTimeLineMessagesTask extends BaseAsyncTask<Boolean>{

    /**
     * Assigns the two fields declared just below.
     */
    public GetTimeLineMessagesTask(Context context, boolean needProgress, boolean checkIsNewOnly, int eventId) {
        super(context, needProgress);
        this.checkIsNewOnly = checkIsNewOnly;
        this.eventId = eventId;
    }

    /**
     * An eventId of 0 means no event: no Account-Code header is sent and the timestamp key gets no
     * suffix.
     */
    private int eventId;
    /**
     * When true, only the version endpoint is called, the body is ignored and no timestamp is
     * saved.
     */
    private boolean checkIsNewOnly;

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
            // A user id of -1 is taken as no signed-in user, so no authorization headers are
            // added.
            if(NetworkingUtils.getCurrentUserId() != -1) {
                ViewUtils.addAuthorization(httpHeaders);
            }

            if (eventId != 0){
                // ORMLite's queryForId returns null for an unknown id. getCode then throws, the
                // catch swallows it, and the task reports false.
                EventModel model = dbHelper.getEventsDAO().queryForId(eventId);
                httpHeaders.put("Account-Code", model.getCode());
            }

            String address =  checkIsNewOnly ? ApiUrls.get(dbHelper, "timeline.svc/version") : ApiUrls.get(dbHelper, "timeline.svc/timeline");

            String timeStampKey = "time_line_check_timestamp";

            // The event code is appended so each event keeps its own timestamp; an event code
            // "ABC" gives the key "time_line_check_timestamp" followed by "ABC".
            if (eventId != 0){
                EventModel model = dbHelper.getEventsDAO().queryForId(eventId);
                timeStampKey = timeStampKey + model.getCode();
            }
            String lastTime = Settings.get().getString(timeStampKey);


            // With no saved timestamp the full list is requested. Otherwise a saved "123" gives
            // the address followed by "?t=123". The version check also sends it.
            if (!TextUtils.isEmpty(lastTime)) {
                address = String.format("%s?t=%s", address, lastTime);
            }


            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    address, null, NetworkRequest.Method.GET, httpHeaders));

            int respCode = response.getResponseCode();

            if(checkIsNewOnly) {
                // For the version check, success depends only on a 2xx code; the body is never
                // read.
                success = respCode >= 200 && respCode < 300;
            }else {
                String data = response.readResponse();
                if(respCode >= 200 && respCode < 300 && !(TextUtils.isEmpty(data))) {

                    JSONObject jsonObject = new JSONObject(data);
                    fetchTimeLineMessages(jsonObject, dbHelper, true, eventId);
                    // Saved only after the changes are stored, so a failed fetch asks for them
                    // again.
                    Settings.get().putString(timeStampKey, response.connection.getHeaderField("EO-Timestamp"));
                    success = true;

                } else {
                    // An empty or non-JSON body makes this parse throw, and the catch swallows it,
                    // so no error is shown.
                    JSONObject jsonObject = new JSONObject(data);
                    Network.handleAndShowError(getContext(), jsonObject);
                }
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
     * jsonObject must hold both "updated" and "deleted" arrays, or getJSONArray throws before
     * anything is written. If changeCheers is true, the cheers flag comes from "youLikedIt"; if
     * false, the stored flag is kept. The helpers called here open transactions nested in this
     * one, so any failure rolls everything back.
     */
    public static void fetchTimeLineMessages(JSONObject jsonObject, SQLiteDataHelper dbHelper, boolean changeCheers, int eventId) throws JSONException, SQLException, ParseException {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            // Used as the action type for every tag relation and item relation written or deleted
            // for these messages. The 1007 beside it matches the right_action_type that fetchLogos
            // writes for image links.
            int actionType = 66;
            JSONArray updated = jsonObject.getJSONArray("updated");
            JSONArray deleted = jsonObject.getJSONArray("deleted");

            RuntimeExceptionDao<TimeLineMessageModel,Integer> dao = dbHelper.getTimeLineMessagesDAO();

            if(deleted.length() > 0) {
                // The set drops repeated ids. For example, deleted [3, 5, 3] is joined as "3, 5"
                // (in either order) for the delete helpers.
                HashSet<Integer> ids = new HashSet<Integer>();
                for(int i = 0; i < deleted.length(); i++) {
                    ids.add(deleted.getInt(i));
                }

                String idsToDelete = TextUtils.join(", ", ids);


                dbHelper.deleteItems(idsToDelete, "TimeLineMessages", "_id");



                dbHelper.deleteTagsRelations(idsToDelete, actionType);
                dbHelper.deleteItemRelations(actionType, 1007, idsToDelete, true);
            }

            // Clears the tag and image relations of every updated message up front. Each message's
            // relations are cleared again before its arrays are re-added below.
            if(updated.length() > 0) {
                HashSet<Integer> ids = new HashSet<Integer>();
                for(int i = 0; i < updated.length(); i++) {
                    ids.add(updated.getJSONObject(i).optInt("id"));
                }
                String idsToDelete = TextUtils.join(", ", ids);
                dbHelper.deleteTagsRelations(idsToDelete, actionType);
                dbHelper.deleteItemRelations(actionType, 1007, idsToDelete, true);
            }

            // Reused across iterations. Every key, "cheers" included (set in one branch or the
            // other), is put on each pass, so no value leaks from one message into the next.
            ContentValues values = new ContentValues();

            for(int i = 0; i < updated.length(); i++) {

                JSONObject object = updated.getJSONObject(i);
                int id = object.optInt("id");
                values.put("_id", id);
                values.put("content_data", object.optString("entityId"));
                // A message without "actionType" is stored with content_type 0.
                values.put("content_type", object.optInt("actionType", 0));
                values.put("user_id", object.optInt("userId"));
                values.put("message", object.optString("message"));
                values.put("eventId", eventId);


                // Falls back to "likesNumber" when "cheers" is absent. For example,
                // {"likesNumber":4} stores 4, and neither field stores 0. A real cheers value of
                // -1 would also trigger the fallback.
                int cheers = object.optInt("cheers", -1);
                if (cheers == -1){
                    cheers = object.optInt("likesNumber");
                }
                values.put("cheers_count", cheers);


                // Same fallback for the reaction count. The details task removes its "reactions"
                // array, so this reads "reactionsNumber" for it.
                int reactions =  object.optInt("reactions", -1);
                if (reactions == -1){
                    reactions = object.optInt("reactionsNumber");
                }

                values.put("reactions", reactions);

                if (changeCheers) {
                    values.put("cheers", object.optBoolean("youLikedIt", false));
                }

                // A date that fails to parse throws ParseException and rolls back the whole batch.
                values.put("postedAt", DateUtils.getUTCFormJSON().parse(object.optString("postedAtUtc")).getTime());

                // Clearing this message's relations first makes the arrays below replace its
                // stored tags and logos rather than add to them.
                dbHelper.deleteTagsRelations(String.valueOf(id), actionType);
                dbHelper.deleteItemRelations(actionType, 1007, String.valueOf(id), true);

                fetchTagsRelations(actionType, id, object, dbHelper);
                fetchLogos(actionType, id, object, dbHelper);
                // The old row must be read before the insert below, because CONFLICT_REPLACE
                // removes the conflicting row and any column not put here falls back to its
                // default. That is why the flag values are copied over explicitly.
                TimeLineMessageModel oldModel = dao.queryForId(id);

                values.put("is_flaged", oldModel != null && oldModel.isFlagged());
                if (!changeCheers){
                    values.put("cheers", oldModel != null && oldModel.isCheers());
                }

                db.insertWithOnConflict("TimeLineMessages", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Does nothing when "tags" is absent. Otherwise it writes one relation row per tag id, in its
     * own transaction, which nests when called from fetchTimeLineMessages.
     */
    public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, SQLiteDataHelper dbHelper) throws JSONException {

        if(data.has("tags")) {
            JSONArray tags = data.getJSONArray("tags");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for(int i = 0; i < tags.length(); i++) {

                    // Every tag row for the item gets the same ord, Integer.MAX_VALUE.
                    values.put("ord", Integer.MAX_VALUE);
                    values.put("itemId", itemId);
                    values.put("tagId", tags.getInt(i));
                    values.put("actionType", actionType);

                    db.insertWithOnConflict("TagsRelations", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Does nothing when "logos" is absent. For each logo it links the item to the image id with
     * right_action_type 1007, then upserts that image's URL into "images" under the same id. A
     * logo without "imageId" is stored as image 0.
     */
    public static void fetchLogos(int actionType, int itemId, JSONObject data, SQLiteDataHelper dbHelper) throws JSONException {

        if(data.has("logos")) {

            JSONArray array = data.getJSONArray("logos");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {

                // Both ContentValues are reused, and every key is overwritten on each pass.
                ContentValues ir = new ContentValues();
                ContentValues i = new ContentValues();
                for(int j = 0; j < array.length(); j++) {

                    JSONObject object = array.getJSONObject(j);
                    int imageId = object.optInt("imageId");

                    ir.put("left_item_id", itemId);
                    ir.put("right_item_id", imageId);
                    ir.put("left_action_type", actionType);
                    ir.put("right_action_type", 1007);

                    db.insertWithOnConflict("ItemRelations", null, ir, SQLiteDatabase.CONFLICT_REPLACE);

                    i.put("_id", imageId);
                    i.put("url", object.optString("imageUrl"));

                    db.insertWithOnConflict("images", null, i, SQLiteDatabase.CONFLICT_REPLACE);

                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
