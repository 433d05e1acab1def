package com.zalsano.betonvereniging.studiedag.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.TwitterAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel;
import com.zalsano.betonvereniging.studiedag.tasks.GetTweetsTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Twitter feed module: the tweets of the configuration's feed source (twitterUrl), each with
 * a retweet button, read again every twitterUpdateInterval seconds while the screen is shown.
 */
public class TwitterActivity extends BaseActivity {

    private final List<TwitterModel> tweets = new ArrayList<>();
    private TwitterAdapter adapter;
    /**
     * Seconds between two readings of the feed; 0 reads it only when the screen is shown.
     */
    private int updateInterval;
    private boolean shown;

    /* Reads the feed, and once it is read plans the next reading */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            new GetTweetsTask(TwitterActivity.this) {
                @Override
                protected void onPostExecute(List<TwitterModel> result) {
                    super.onPostExecute(result);
                    // A feed that could not be read leaves the tweets shown before.
                    if (result != null) {
                        tweets.clear();
                        tweets.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                    if (shown && updateInterval > 0) {
                        getHandler().removeCallbacks(refresh);
                        getHandler().postDelayed(refresh, updateInterval * 1000L);
                    }
                }
            }.execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(31, dbHelper);
            }
            updateInterval = ConfigUnits.getInt(dbHelper, "twitterUpdateInterval");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setEmptyView(findViewById(R.id.empty_view));
        adapter = new TwitterAdapter(tweets, this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        refresh.run();
    }

    @Override
    protected void onPause() {
        shown = false;
        getHandler().removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
