/*
 * Rebuilds the local NearBy table from the customer tags that a beacon service returns for the
 * current user. doInBackground authorizes with a bearer token read from the local config, asks for
 * the customer whose name equals the user token, and passes the "data" array to fetchTags.
 * fetchTags empties NearBy, looks up the matching actions for each numeric tag through the
 * prepared queries, and inserts one visible NearBy row per action. All of this runs inside one
 * outer transaction. Errors are only printed, so the task returns null in every case.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInBeaconTagsTask extends BaseAsyncTask<Void> {

    /**
     * %s is filled with the user token, which the service matches against the customer name. The
     * include parameter adds each customer's tags to the response.
     */
    public static final String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?include=customertags&name=%s";

    /**
     * Filled in doInBackground. Each put overwrites its key, so running the same task object again
     * does not pile up headers.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    private String androidId;

    public GetInBeaconTagsTask(Context context, boolean showProgress) {
        super(context, showProgress);
        androidId = "AN" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected Void doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("Cache-Control", "no-cache");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The token is read through the helper acquired just above, so this line must stay
            // after getHelper.
            httpHeaders.put("Authorization", String.format("Bearer %s",
                    ConfigUnits.getString(dbHelper, "inBeaconAuthorizationToken")));
            String url = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
            /** Network request */
            NetworkRequest requestBeacons = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse responseBeacons = Network.doRequest(requestBeacons);
            JSONObject responseObject = new JSONObject(responseBeacons.readResponse());
            // The response must be an object holding a "data" array of customers. Otherwise the
            // exception is caught below, and NearBy is left untouched.
            fetchTags(responseObject.getJSONArray("data"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return null;
    }

    private void fetchTags(JSONArray jsonArray) throws JSONException, ParseException, SQLException {

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        SQLiteDatabase nearByDatabase = null;
        try {
            dbHelper.getWritableDatabase().beginTransaction();
            // This handle is what finally uses to end the outer transaction. It is set only after
            // beginTransaction succeeds, so a failed begin never leads to ending a transaction
            // that was not started.
            nearByDatabase = dbHelper.getWritableDatabase();
            // NearBy is emptied inside an outer transaction around the per-tag transactions. If a
            // later tag fails, the whole rebuild is rolled back and the old rows stay.
            dbHelper.getWritableDatabase().delete("NearBy", null, null);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Customers without customertags add no rows.
                if (object.has("customertags")) {
                    JSONArray tags = object.getJSONArray("customertags");
                    for (int j = 0; j < tags.length(); j++) {
                        // The tag is converted through its string form, so both 12 and "12" give
                        // 12. A non-numeric tag throws NumberFormatException, which rolls back the
                        // whole rebuild.
                        int actionId = Integer.valueOf(String.valueOf(tags.get(j)));
                        Cursor cursor = null;
                        final String[] COLUMNS = {
                                "actionType",
                                "itemId"
                        };
                        final SQLiteDatabase database = dbHelper.getWritableDatabase();
                        // Each tag gets its own nested transaction, which counts as successful only
                        // when setTransactionSuccessful is reached.
                        database.beginTransaction();
                        try {
                            // Returns the actionType and itemId rows linked to this action id.
                            // When it returns no rows, the insert loop is skipped.
                            cursor = dbHelper.getPreparedQueries().getActionNearBy(actionId, COLUMNS);
                            if (cursor.moveToFirst()) {
                                ContentValues values = new ContentValues();
                                // One ContentValues is reused, and all four keys are overwritten
                                // on each pass. CONFLICT_REPLACE replaces a row with a clashing
                                // key instead of failing.
                                do {
                                    values.put("actionId", actionId);
                                    values.put("itemId",
                                            cursor.getInt(cursor.getColumnIndex("itemId")));
                                    values.put("actionType",
                                            cursor.getInt(cursor.getColumnIndex("actionType")));
                                    values.put("isVisible", true);
                                    database.insertWithOnConflict("NearBy", null,
                                            values, SQLiteDatabase.CONFLICT_REPLACE);
                                } while (cursor.moveToNext());
                            }
                            database.setTransactionSuccessful();
                        } finally {
                            // The nested transaction is ended before the cursor is closed. The
                            // cursor is closed whether or not the query returned rows.
                            database.endTransaction();
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            // Marking the outer transaction successful is what lets endTransaction below commit
            // the delete and all the inserts.
            nearByDatabase.setTransactionSuccessful();
        } finally {
            if (nearByDatabase != null) {
                nearByDatabase.endTransaction();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


}
