/*
 * Downloads a user's bucket-list goals on a background thread and mirrors them into the local
 * goals table. doInBackground picks the request form from userId: 0 sends the stored user token,
 * the signed-in user's own id adds authorization headers, and any other id is appended to the URL
 * path. The parsed array goes to the static fetchBucketList, which upserts each goal by id and,
 * because deleteOld is passed as true, deletes stored goals whose ids are absent from the
 * response. Each method acquires its own database helper reference and releases it in finally, so
 * acquire and release stay paired.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBucketListTask extends BaseAsyncTask<Boolean> {
    /**
     * Read once at construction. It is sent as the User-Token header, and stored on each goal,
     * only when userId is 0.
     */
    private String userToken;
    private int userId;

    public GetBucketListTask(Context context, int userId) {
        super(context, true);
        // Turns -1 into 0 so that both values take the token-based request path. For example, new
        // GetBucketListTask(ctx, -1) sends the User-Token header and adds no id to the URL.
        this.userId = userId == -1 ? 0 : userId;
        this.userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // These headers are common to all three request forms. The branch below adds User-Token or
        // authorization, or neither when another user's id goes into the path.
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String url = ApiUrls.get(dbHelper, "bucketlist.svc/goals");
            int currentUserId = NetworkingUtils.getCurrentUserId();
            if (userId == 0) {
                httpHeaders.put("User-Token", userToken);
            } else {
                // The signed-in user's own goals use authenticated headers on the base URL. For
                // another id, e.g. 42, the URL becomes .../goals/42 with no authorization added.
                if (currentUserId == userId) {
                    ViewUtils.addAuthorization(httpHeaders);
                } else {
                    url += String.format("/%s", userId);
                }
            }
            NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            NetworkResponse response = Network.doRequest(request);
            // The body must be a JSON array. An object or an error page makes the constructor
            // throw, and the task returns false.
            JSONArray responseObject = new JSONArray(response.readResponse());
            // The token is stored on the rows only for token-based fetches. The other two forms
            // store null.
            fetchBucketList(responseObject, getContext(), true, userId == 0 ? userToken : null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Store the bucket list items of a JSON array response in the database.
     *
     * @param jsonArray   the JSON array response
     * @param context     the context
     * @param deleteOld   delete stored bucket items that are not in the response or not.
     * @param userToken   token stored with each item
     * @throws org.json.JSONException when the JSON object cannot be parsed
     */
    public static void fetchBucketList(JSONArray jsonArray, Context context, boolean deleteOld, String userToken) throws
            JSONException, ParseException, SQLException {

        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            final RuntimeExceptionDao<BucketModel, Integer> bucketsDAO = dbHelper.getBucketsDAO();

            // Collects the id of every goal in the response so that the deletion step keeps
            // exactly these rows.
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBucketItem = jsonArray.getJSONObject(i);
                BucketModel bucketItem = new BucketModel();
                // optInt gives 0 when the id is missing, so such an item is stored under id 0.
                int id = jsonBucketItem.optInt("id");
                ids.add(id);
                bucketItem.setId(id);
                bucketItem.setTitle(jsonBucketItem.optString("title"));
                bucketItem.setStatus(jsonBucketItem.optInt("status"));
                bucketItem.setIsCompleted(jsonBucketItem.optBoolean("isCompleted"));
                bucketItem.setIsPrivate(jsonBucketItem.optBoolean("isPrivate"));
                bucketItem.setDescription(jsonBucketItem.optString("description"));
                bucketItem.setPriority(jsonBucketItem.optInt("priority"));
                bucketItem.setUserId(jsonBucketItem.optInt("userId"));
                bucketItem.setUserToken(userToken);
                int imageId = jsonBucketItem.optInt("imageId", 0);
                bucketItem.setImageId(imageId);
                // The image URL is read only when imageId is nonzero. Otherwise the model keeps
                // its default URL.
                if (imageId != 0) {
                    bucketItem.setImageUrl(jsonBucketItem.optString("imageUrl"));
                }
                // optString returns an empty string for a missing key, and isEmpty skips it. A
                // present but malformed date throws ParseException, which stops the remaining
                // items and the deletion step.
                String dueDate = jsonBucketItem.optString("dueDateUtc");
                if (!TextUtils.isEmpty(dueDate)) {
                    final Date dueDateParsed = DateUtils.getUTCFormJSON().parse(dueDate);
                    bucketItem.setDueDate(dueDateParsed);
                }
                String achievedDate = jsonBucketItem.optString("achievedDateUtc");
                if (!TextUtils.isEmpty(achievedDate)) {
                    final Date achievedDateParsed = DateUtils.getUTCFormJSON().parse(achievedDate);
                    bucketItem.setAchievedDate(achievedDateParsed);
                } else {
                    // An absent achieved date is written as null, so the upsert clears a date
                    // stored earlier for this id.
                    bucketItem.setAchievedDate(null);
                }

                // Upsert by id: a row with the same id is updated, otherwise a new row is
                // inserted.
                bucketsDAO.createOrUpdate(bucketItem);
            }

            // With deleteOld, every row whose _id is not in ids is deleted. For example, stored 1,
            // 2 and 3 with a response of 2 and 3 deletes 1. The filter checks only _id, not userId
            // or token.
            if (deleteOld) {
                DeleteBuilder<BucketModel, Integer> deleteBuilder = bucketsDAO.deleteBuilder();
                Where<BucketModel, Integer> where = deleteBuilder.where();
                where.notIn("_id", ids);
                deleteBuilder.delete();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

}
