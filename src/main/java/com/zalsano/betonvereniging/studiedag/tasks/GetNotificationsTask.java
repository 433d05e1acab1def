/*
 * Downloads push notification changes from the server and applies them to the local
 * PushNotification and PushNotificationsLocalization tables, returning true only when the server
 * sent a body rather than 304. The constructor fixes two switches: forUser picks the authorized
 * private endpoints and a separate stored timestamp key, and a non-empty eventCode narrows the
 * request to one account. doInBackground builds the URL and headers, requests the changes and
 * passes the first "sections" object to fetchNotifications. Only afterwards does it store the
 * server's EO-Timestamp, so a failed apply leaves the old timestamp for the next run to use again.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.localization.PushNotificationsLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PushNotificationModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationsTask extends BaseAsyncTask<Boolean> {

    private boolean forUser;
    private String eventCode;
    /**
     * True when an eventCode was given; in that case no timestamp is read, sent or saved, so the
     * one-account request carries no "?t=" query.
     */
    private boolean oneEvent;

    public GetNotificationsTask(Context context, boolean isShowProgressDialog, boolean forUser, String eventCode) {
        super(context, isShowProgressDialog);
        this.forUser = forUser;
        this.eventCode = eventCode;
        oneEvent = !TextUtils.isEmpty(eventCode);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
        boolean isNewDataOnServer = false;
        try {
            String configKey = forUser ? "user_notification_timestamp"
                    : "notifications_timestamp";
            // Example: forUser true and no eventCode reads "user_notification_timestamp". A stored
            // value of 123 makes the URL end in "?t=123", while a null value leaves the query off.
            String timeStamp = oneEvent ? null : ConfigUnits.getString(helper, configKey);
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
            if (forUser) {
                ViewUtils.addAuthorization(httpHeaders);
            }
            if (oneEvent) {
                httpHeaders.put("Account-Code", eventCode);
            } else {
                // For the all-events request the header lists the downloaded event codes returned
                // by the prepared query; when that string is empty the header is left out rather
                // than sent blank.
                String eventCodes = helper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
                if (!TextUtils.isEmpty(eventCodes)) {
                    httpHeaders.put("Account-Code", eventCodes);
                }
            }
            String path;
            if (forUser) {
                path = oneEvent ? "private.svc/v2/update/account/notifications"
                        : "private.svc/v2/update/notifications";
            } else {
                path = oneEvent ? "mobile.svc/v3.3/update/account/notifications"
                        : "mobile.svc/v3.3/update/notifications";
            }
            String fullUrl = String.format("%s%s",
                    ApiUrls.get(helper, path),
                    timeStamp == null ? "" : "?t=" + timeStamp);
            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    fullUrl,
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders
            ));

            // A 304 (not modified) skips parsing and leaves isNewDataOnServer false, so callers
            // get false both for no changes and for any exception.
            if (response.getResponseCode() != 304) {
                JSONObject jsonObject = new JSONObject(response.readResponse());
                JSONArray jsonArray = jsonObject.getJSONArray("sections");
                JSONObject pushNotificationObject = jsonArray.getJSONObject(0);
                fetchNotifications(pushNotificationObject, helper);
                if (!oneEvent) {
                    // The next timestamp comes from the response header, not the body, and is
                    // saved only after fetchNotifications returned without throwing.
                    ConfigUnits.saveToConfig(helper,
                            configKey,
                            response.connection.getHeaderField("EO-Timestamp"),
                            true);
                }
                isNewDataOnServer = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return isNewDataOnServer;
    }

    /**
     * Applies one section's "deleted" and "updated" arrays inside a single database transaction.
     * setTransactionSuccessful is reached only if every step finishes; endTransaction in finally
     * then commits, or rolls back on any exception, which propagates to doInBackground. Both
     * arrays are required, and a missing one throws a JSONException before anything is written.
     */
    private void fetchNotifications(JSONObject jsonObject,
                               SQLiteDataHelper helper) throws JSONException, ParseException {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            JSONArray updatedJsonArray = jsonObject.getJSONArray("updated");
            JSONArray deletedJsonArray = jsonObject.getJSONArray("deleted");
            RuntimeExceptionDao<PushNotificationModel, Integer> dao = helper.getPushNotificationDao();
            if (deletedJsonArray.length() > 0) {
                HashSet<Integer> deletedIds = new HashSet<>();
                for (int i = 0; i < deletedJsonArray.length(); i++) {
                    deletedIds.add(deletedJsonArray.getInt(i));
                }
                // Duplicates collapse in the set before joining, e.g. [5, 7, 5] gives "5, 7" (set
                // order may differ). The joined list removes the notification rows by "_id" and
                // their localization rows by "owner".
                String todeleteIds = TextUtils.join(", ", deletedIds);
                helper.deleteItems(todeleteIds, "PushNotification", "_id");
                helper.deleteItems(todeleteIds, "PushNotificationsLocalization", "owner");
            }

            if (updatedJsonArray.length() > 0) {
                // Ids here come from each entry's top-level "id", while the rows written below are
                // keyed by "fields"."id". Old localizations of every updated notification are
                // cleared first, so a locale the server no longer sends does not survive the
                // update.
                HashSet<Integer> updatedIdsWithUdatedData = new HashSet<>();
                for (int i = 0; i < updatedJsonArray.length(); i++) {
                    updatedIdsWithUdatedData.add(updatedJsonArray.getJSONObject(i).optInt("id"));
                }
                String todeleteIds = TextUtils.join(", ", updatedIdsWithUdatedData);
                helper.deleteItems(todeleteIds, "PushNotificationsLocalization", "owner");
            }

            ContentValues cv = new ContentValues();
            for (int i = 0; i < updatedJsonArray.length(); i++) {
                // One ContentValues is reused across entries; clearing it stops a column set for
                // an earlier notification, such as title or message, from carrying into this row.
                cv.clear();
                JSONObject fields = updatedJsonArray.getJSONObject(i).getJSONObject("fields");
                int id = fields.optInt("id");
                cv.put("_id", id);
                cv.put("eventId", fields.optInt("accountId", 0));
                cv.put("push_timestamp",
                        DateUtils.JSON.parse(fields.optString("sentAtUtc")).getTime());
                cv.put("content_data", fields.optString("value"));
                // Plain title and message columns are put only when the entry has no localization;
                // otherwise the localized texts go to the localization table below.
                if (!fields.has("localization")) {
                    cv.put("title", fields.optString("title"));
                    cv.put("message", fields.optString("message"));
                }
                // A missing actionType is stored as -1, just as a missing accountId is stored as
                // 0.
                cv.put("content_type", fields.optInt("actionType", -1));
                cv.put("is_for_user", forUser);


                // keep the saved item's new status; items not saved yet are new

                PushNotificationModel model = dao.queryForId(id);
                cv.put("is_new", model == null || model.isNew());

                if (fields.has("localization")) {
                    HashMap<String, PushNotificationsLocalization> mapLoc = new HashMap<>();
                    JSONArray localizationJsonArray = fields.getJSONArray("localization");
                    // Entries with the same locale merge into one localization object, e.g. a
                    // "title" and a "message" entry for one language end up in a single row.
                    // Locales not in Global.availableLanguages and fields other than title and
                    // message are dropped.
                    for (int j = 0; j < localizationJsonArray.length(); j++) {
                        JSONObject jSONObject = localizationJsonArray.getJSONObject(j);
                        String language = jSONObject.optString("locale");
                        if (Global.availableLanguages.contains(language)) {
                            PushNotificationsLocalization loc = mapLoc.get(language);
                            if (loc == null) {
                                loc = new PushNotificationsLocalization();
                                loc.setOwnerId(id);
                                loc.setLanguage(language);
                                mapLoc.put(language, loc);
                            }
                            String value = jSONObject.optString("value");
                            String type = jSONObject.optString("field");
                            if (type.equals("title")) {
                                loc.setTitle(value);
                            } else if (type.equals("message")) {
                                loc.setMessage(value);
                            }
                        }
                    }
                    DiffUpdateTask.staticSaveLocaLization(helper,
                            PushNotificationsLocalization.class,
                            mapLoc.values(),
                            id);
                }
                // CONFLICT_REPLACE overwrites any row with the same _id, which is why is_new was
                // read from the saved row before this insert.
                database.insertWithOnConflict("PushNotification", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
