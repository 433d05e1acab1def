/*
 * Runs on BaseAsyncTask's background thread. It reads the feed address from the configuration and
 * releases the database helper before any network call, so the helper is not held during the
 * request. Each status is then turned into a feed TwitterModel with the author's name, handle,
 * https avatar, text and parsed time, in the order the response lists them.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tweets of the Twitter feed from its source, the configuration's twitterUrl, which
 * answers as Twitter's search does: {"statuses": [...]}, newest first. Returns null when they
 * could not be read.
 */
public class GetTweetsTask extends BaseAsyncTask<List<TwitterModel>> {

    /**
     * Twitter's layout of created_at, e.g. "Wed Mar 10 09:30:00 +0000 2027".
     */
    private static final String CREATED_AT_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    public GetTweetsTask(Context context) {
        super(context);
    }

    @Override
    protected List<TwitterModel> doInBackground(Void... params) {
        String url;
        // Each getHelper must be paired with a releaseHelper; the finally block releases it even
        // when reading the value throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            url = ConfigUnits.getString(dbHelper, "twitterUrl");
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        try {
            // Any exception from the request or from the JSON falls into the outer catch, which
            // returns null.
            NetworkResponse response = Network.doRequest(new NetworkRequest(url));
            // A non-200 status returns null rather than an empty list, so callers can tell a
            // failure apart from a feed with no tweets.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONArray statuses = new JSONObject(response.readResponse()).getJSONArray("statuses");
            // Locale.US is needed because the day and month names in created_at are English.
            SimpleDateFormat format = new SimpleDateFormat(CREATED_AT_FORMAT, Locale.US);
            List<TwitterModel> tweets = new ArrayList<>();
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                // A status without user or id_str throws here, which drops the whole list to null;
                // the optString fields give "" when they are absent.
                JSONObject user = status.getJSONObject("user");
                // A date that does not parse stays null, which the list shows as an unknown time.
                Date createdAt = null;
                try {
                    // A missing created_at comes through as "", which fails to parse.
                    createdAt = format.parse(status.optString("created_at"));
                } catch (ParseException ignored) {
                }
                tweets.add(new TwitterModel(status.getString("id_str"), user.optString("name"),
                        user.optString("screen_name"), user.optString("profile_image_url_https"),
                        status.optString("text"), createdAt));
            }
            return tweets;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
