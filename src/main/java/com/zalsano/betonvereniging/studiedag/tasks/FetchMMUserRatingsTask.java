/*
 * Downloads rating marks for other users, merges them into the local ratings table, and optionally
 * builds the list of suggestions to show. onPreExecute may open a progress dialog, doInBackground
 * does the network and database work, and onPostExecute or onCancelled closes the dialog. The
 * result is a map keyed by the RESULT_ constants: the count of suggestions ready for commit, a
 * success flag and, when requested, the sorted suggestion list. A stored timestamp string makes
 * later downloads send a t parameter. resetUpdateRatingsTimestamp clears that string.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMMUserRatingsTask extends AsyncTaskCompat<Void, Void, Map<String, Object>> {
    /**
     * Keys of the map returned by doInBackground and handed to onPostExecute or onCancelled.
     */
    public static final String RESULT_N_COMMIT_READY = "n_commit_ready";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_SUGGESTIONS = "suggestions";
    private ProgressDialog mProgress;
    private Context mContext;
    private boolean returnSuggestions;
    private boolean showProgress;
    /**
     * Used both by the query that picks suggestion users and as the row limit of each per-user
     * ratings query.
     */
    private long maxItemsToShow;

    public static void resetUpdateRatingsTimestamp(){
        // Clearing the stored value lets the next doInBackground request the list without the t
        // parameter when the setting reads back empty.
        Settings.get().putString("load_ratings_timestamp", null);
    }

    public FetchMMUserRatingsTask(Context ctx, int maxItemsToShow, boolean showProgressView, boolean returnSuggestions) {
        mContext = ctx;
        showProgress = showProgressView;
        this.maxItemsToShow = maxItemsToShow;
        this.returnSuggestions = returnSuggestions;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            showProgress();
        }
    }

    @Override
    protected final Map<String, Object> doInBackground(Void... params) {
        // Success paths put two or three keys; RESULT_SUGGESTIONS is absent when returnSuggestions
        // is false.
        Map<String, Object> ret = new HashMap<>(2);
        SQLiteDataHelper client = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            int currentUserId = NetworkingUtils.getCurrentUserId();
            // Only -1 counts as no user here; it returns an empty, unsuccessful result without
            // touching the network.
            if (currentUserId == -1) {
                ret.put(RESULT_SUGGESTIONS, new ArrayList<MMUserRatingsModel>());
                ret.put(RESULT_N_COMMIT_READY, 0);
                ret.put(RESULT_SUCCESS, false);
                return ret;
            }

            // Counted before the download, so the value reflects the table as it was before this
            // sync.
            ret.put(RESULT_N_COMMIT_READY, client.getPreparedQueries().getNReadyForCommitSuggestions(currentUserId));

            if (Network.isNetworkAvailable(mContext)) {
                String url = ApiUrls.get(client, "ey.svc/swipe/userslist");
                HashMap<String, String> httpHeaders = new HashMap<>();
                httpHeaders.put("Accept", "json");
                httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                ViewUtils.addAuthorization(httpHeaders);

                String lastTime =  Settings.get().getString("load_ratings_timestamp");
                // Example: a saved value "1700000000" turns the request into the users list URL
                // followed by "?t=1700000000".
                if(!TextUtils.isEmpty(lastTime))
                    url = String.format("%s?t=%s", url, lastTime);

                final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
                NetworkResponse nResp = Network.doRequest(request);
                int respCode = nResp.getResponseCode();
                // A non-2xx response leaves both the table and the saved timestamp unchanged, yet
                // the task still reports success.
                if (respCode >= 200 && respCode < 300) {
                    int i;
                    // Only the part before the first '.' is kept, or, if there is none, before the
                    // first ','. For example "1700000000.123" becomes "1700000000". The value is
                    // saved after the ratings are stored, so a body that fails to parse keeps the
                    // old one. A missing or empty header is stored as is.
                    String timeStamp = nResp.connection.getHeaderField("EO-Timestamp");
                    if(!TextUtils.isEmpty(timeStamp)){
                        int index = timeStamp.indexOf(".");
                        if(index != -1){
                            timeStamp = timeStamp.substring(0, index);
                        }else{
                            index = timeStamp.indexOf(",");
                            if(index != -1){
                                timeStamp = timeStamp.substring(0, index);
                            }
                        }
                    }
                    String response = nResp.readResponse();
                    JSONArray respObj = new JSONArray(response);
                    List<MMUserRatingsModel>updRatings = new ArrayList<>(respObj.length());
                    for (i = 0; i < respObj.length(); i++) {
                        // getJSONObject sits outside the inner try, so a non-object entry aborts
                        // the whole sync through the outer catch, while an object lacking id or
                        // mark is only skipped.
                        JSONObject jRating = respObj.getJSONObject(i);
                        try {
                            MMUserRatingsModel rating = new MMUserRatingsModel(currentUserId, jRating.getInt("id"), jRating.getInt("mark"));
                            updRatings.add(rating);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    for (MMUserRatingsModel rating : updRatings) {
                        // A stored row keeps what the user swiped; only its rating is refreshed.
                        if (client.getMMUserRatingsDAO().idExists(rating.getId()))
                            client.getMMUserRatingsDAO().updateRaw("UPDATE " + MMUserRatingsModel.TABLE_NAME + " SET "
                                    + MMUserRatingsModel.RATING_COLUMN + " = ? WHERE " + MMUserRatingsModel.COMPOSITE_ID_COLUMN + " = ?",
                                    String.valueOf(rating.getRating()), rating.getId());
                        else
                            client.getMMUserRatingsDAO().create(rating);
                    }
                    Settings.get().putString("load_ratings_timestamp",timeStamp);
                }
            }
            if(returnSuggestions) {
                Set<Integer> users = client.getPreparedQueries().getValidSuggestionsUserIds(currentUserId, maxItemsToShow);
                List<MMUserRatingsModel> suggestions = new ArrayList<>();
                // For each user id chosen by the prepared query, the highest-rated uncommitted row
                // for that pair is taken. A user with none gets a new rating-0 row linked to their
                // stored MMUser record, and it is saved so it exists on the next run.
                for (Integer userId : users) {
                    List<MMUserRatingsModel> tempSuggestions = client.getMMUserRatingsDAO().queryBuilder()
                            .orderBy("rating", false)
                            .limit(Long.valueOf(maxItemsToShow))
                            .where()
                            .eq("this_user", currentUserId)
                            .and()
                            .eq("committed", false)
                            .and()
                            .eq("other_user", userId)
                            .query();
                    if (tempSuggestions != null && tempSuggestions.size() > 0) {
                        suggestions.add(tempSuggestions.get(0));
                    } else {
                        MMUserRatingsModel userRating = new MMUserRatingsModel(currentUserId, userId.intValue(), 0);
                        userRating.setOtherUserId(client.getMMUserDAO().queryForId(userId));
                        suggestions.add(userRating);
                        client.getMMUserRatingsDAO().createOrUpdate(userRating);
                    }
                }
                // The final order comes from the model's BY_ORDER comparator, not from the rating
                // order used in the query.
                Collections.sort(suggestions, MMUserRatingsModel.getComparator(MMUserRatingsModel.SortParameter.BY_ORDER));
                ret.put(RESULT_SUGGESTIONS, suggestions);
            }
            ret.put(RESULT_SUCCESS, true);
            return ret;
        } catch (Exception e) {
            ret.put(RESULT_SUGGESTIONS, new ArrayList<MMUserRatingsModel>());
            ret.put(RESULT_N_COMMIT_READY, 0);
            ret.put(RESULT_SUCCESS, false);
            e.printStackTrace();
        } finally {
            if (client != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        dismissProgress();
    }

    @Override
    protected void onCancelled(Map<String, Object> result) {
        dismissProgress();
    }

    private void showProgress() {
        // Closing an earlier dialog first keeps a repeated call from leaving one behind on screen.
        dismissProgress();
        mProgress = new ProgressDialog(mContext, R.style.ProgressDialog);
        mProgress.show();
        mProgress.setContentView(R.layout.load_dialog);
        // Cancelling the dialog cancels the task with interruption and clears the field, so the
        // later onCancelled call finds nothing to dismiss.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FetchMMUserRatingsTask.this.cancel(true);
                mProgress = null;
            }
        });
    }

    private void dismissProgress(){
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
