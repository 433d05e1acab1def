/*
 * Refreshes the locally stored matches of a user and returns the ids of the users they are matched
 * with. doInBackground first settles the user id. When the network is up, it downloads the match
 * id array, upserts one MMUserMatchesModel per id while keeping its "new" state, and deletes
 * stored matches the server no longer lists. Whether or not that sync ran or succeeded, the result
 * is read back from the database through a prepared query, so offline calls still return the
 * stored matches. Any exception yields an empty list, and the database helper is released on every
 * path.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserMatchesModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class FetchMMUserMatchesTask extends AsyncTaskCompat<Integer, Void, List<Integer>> {
    /**
     * Held so doInBackground can obtain the database helper and check connectivity; also exposed
     * through getContext.
     */
    private Context context;

    public FetchMMUserMatchesTask(Context ctx) {
        this.context = ctx;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    protected final List<Integer> doInBackground(Integer... params) {
        // The first parameter is an optional user id. Without one, or when it is zero or negative,
        // the current user id is looked up instead, and if that is not positive either an empty
        // list is returned.
        int currentUserId = params.length > 0 ? params[0] : -1;
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(this.context, SQLiteDataHelper.class);
        try {
            if (currentUserId <= 0) {
                currentUserId = NetworkingUtils.getCurrentUserId();
            }
            if (currentUserId <= 0) {
                return new ArrayList<>();
            }
            if (Network.isNetworkAvailable(this.context)) {
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                ViewUtils.addAuthorization(httpHeaders);
                NetworkRequest request = new NetworkRequest(ApiUrls.get(sqLiteDataHelper, "ey.svc/swipe/matches"), null, NetworkRequest.Method.GET, httpHeaders);
                NetworkResponse nResp = Network.doRequest(request);
                int respCode = nResp.getResponseCode();
                // A non-2xx response skips the sync but still falls through to the local read
                // below.
                if (respCode >= 200 && respCode < 300) {
                    String response = nResp.readResponse();
                    JSONArray respObj = new JSONArray(response);
                    Integer[] mmIds = new Integer[respObj.length()];
                    for (int i = 0; i < mmIds.length; i++) {
                        mmIds[i] = Integer.valueOf(respObj.getInt(i));
                    }
                    for (Integer otherUserId : mmIds) {
                        int otherId = otherUserId.intValue();
                        List<MMUserMatchesModel> data = sqLiteDataHelper.getMMUserMatchesDAO().queryBuilder().where()
                                .eq("this_user", currentUserId).and().eq("other_user", otherId).query();
                        // A match stays "new" until the stored one has been marked as seen
                        MMUserMatchesModel mmUserMatchesModel = new MMUserMatchesModel(currentUserId, otherId,
                                data.isEmpty() || data.get(0).isNew());
                        sqLiteDataHelper.getMMUserMatchesDAO().createOrUpdate(mmUserMatchesModel);
                    }
                    // An empty response skips this cleanup, so the stored matches stay untouched.
                    // Example: stored pairs for user 1 with others 5 and 7, response [5, 9]: pair
                    // 5 keeps its seen state, pair 9 is added as new, and pair 7 is deleted.
                    if (mmIds.length != 0) {
                        DeleteBuilder<MMUserMatchesModel, String> deleteBuilder = sqLiteDataHelper.getMMUserMatchesDAO().deleteBuilder();
                        deleteBuilder.where().eq("this_user", currentUserId).and().notIn("other_user", mmIds);
                        deleteBuilder.delete();
                    }
                }
            }
            // Filled from column 0 of the cursor, which the query selects as M.other_user; the
            // cursor is closed in the finally block even if reading fails.
            List<Integer> matches = new ArrayList<>(3);
            Cursor cursor = sqLiteDataHelper.getPreparedQueries().selectMatchedUsers(currentUserId, "M.other_user");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        matches.add(Integer.valueOf(cursor.getInt(0)));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return matches;
        } catch (Exception e) {
            e.printStackTrace();
            // Errors from the request, the JSON parsing or the database all return an empty list
            // rather than propagating.
            return new ArrayList<>();
        } finally {
            if (sqLiteDataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
