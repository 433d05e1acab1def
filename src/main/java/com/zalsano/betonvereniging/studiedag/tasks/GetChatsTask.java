/*
 * Pulls private chat message changes for the signed-in user and applies them to the MMChatModel
 * table. doInBackground sends an authorized GET and adds the last saved server timestamp as the t
 * parameter, so the server can reply with changes only or with 304 Not Modified. Sections titled
 * mm_private_messages are passed to fetchMMChatMessage, which applies that section's updates and
 * deletions in one SQLite transaction on the same helper. The task returns true only after new
 * data was processed. A 304, no signed-in user and any error all return false.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChatsTask extends BaseAsyncTask<Boolean> {

    public GetChatsTask(Context context, boolean isNeedDialog) {
        super(context, isNeedDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Null on the first run. The query parameter is then left out, and the full message
            // list is requested.
            String chatsTimestamp = Settings.get().getString("chats_timestamp", null);
            // -1 means no signed-in user. The request is skipped, and control falls through to
            // return false.
            if (NetworkingUtils.getCurrentUserId() != -1) {
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                ViewUtils.addAuthorization(httpHeaders);
                // For example, a stored timestamp of 12345 gives .../private/messages?t=12345.
                String url = String.format("%s%s", ApiUrls.get(dbHelper, "meetandmatchsecure.svc/private/messages"),
                        chatsTimestamp == null ? "" : "?t=" + chatsTimestamp);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
                NetworkResponse response = Network.doRequest(request);
                // A 304 means nothing changed since chatsTimestamp. The body is not read, and the
                // stored timestamp is kept.
                if (response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    JSONObject responseObject = new JSONObject(response.readResponse());
                    JSONArray sections = responseObject.getJSONArray("sections");
                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject tempJsonObject = sections.getJSONObject(i);
                        // Sections with other titles are ignored. A section with no title yields
                        // an empty string and is skipped.
                        if (tempJsonObject.optString("title").equalsIgnoreCase("mm_private_messages")) {
                            fetchMMChatMessage(tempJsonObject, dbHelper);
                        }
                    }
                    // This is saved after the sections are processed. Errors inside
                    // fetchMMChatMessage are passed on from there, so they stop the timestamp from
                    // advancing. A missing header stores null, which makes the next run a full
                    // fetch.
                    Settings.get().putString("chats_timestamp", response.connection.getHeaderField("EO-Timestamp"));
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any error, including one rethrown from fetchMMChatMessage, ends in return false
            // after the helper is released.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    /**
     * Applies one section inside a single transaction. Updates are written first and deletions
     * second, so an id listed in both ends up deleted. Any failure rolls back both steps and is
     * rethrown as a RuntimeException.
     */
    private static void fetchMMChatMessage(JSONObject jsonObject, SQLiteDataHelper dbHelper) {
        JSONArray updated = jsonObject.optJSONArray("updated");
        JSONArray deleted = jsonObject.optJSONArray("deleted");
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // One ContentValues is reused for all rows. All five keys are overwritten for each
            // message, so no value carries over from the previous row.
            ContentValues values = new ContentValues();
            if (updated != null && updated.length() > 0) {
                for (int i = 0; i < updated.length(); i++) {
                    // Each entry nests its columns under "fields". An entry without that object
                    // makes item null, the next line throws, and the section is rolled back.
                    JSONObject item = updated.optJSONObject(i).optJSONObject("fields");
                    values.put("_id", item.optInt("id"));
                    values.put("text", item.optString("text"));
                    values.put("created", item.optLong("created-at"));
                    values.put("author_id", item.optInt("author-id"));
                    values.put("recipient_id", item.optInt("recipient-id"));
                    // CONFLICT_REPLACE makes this an upsert on _id, so a changed message replaces
                    // its old row.
                    database.insertWithOnConflict("MMChatModel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            if (deleted != null && deleted.length() > 0) {
                // The set drops duplicate ids before they are joined into a list such as "4, 7"
                // for deleteItems.
                final Set<Integer> idsList = new HashSet<>();
                for (int i = 0; i < deleted.length(); i++) {
                    idsList.add(deleted.getInt(i));
                }
                dbHelper.deleteItems(TextUtils.join(", ", idsList), "MMChatModel", "_id");
            }
            // Without this call, endTransaction rolls back everything written for this section.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }

}
