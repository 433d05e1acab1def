package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.service.UploadSuggestAndSwipeService;
import com.zalsano.betonvereniging.studiedag.tasks.FetchMMUserMatchesTask;
import com.zalsano.betonvereniging.studiedag.tasks.FetchMMUserRatingsTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Suggest and swipe: the users suggested to the current user, one at a time, each liked or
 * passed; and below them the users matched so far. The choices are stored at once, and committed
 * and uploaded by UploadSuggestAndSwipeService when the screen is left. A suggestion or a match
 * opens the user's profile.
 */
public class SuggestAndSwipeActivity extends BaseActivity {

    private static final int MAX_SUGGESTIONS = 50;
    private static final String[] MATCH_COLUMNS = {"U._id AS _id", "U.full_name AS full_name", "U.position AS position"};

    private int currentUserId;
    private List<MMUserRatingsModel> suggestions = new ArrayList<>();
    private int index = 0;
    private MMUserModel shownUser;
    private boolean rated = false;

    private View card;
    private TextView emptyView;
    private SimpleCursorAdapter matchesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = getIntent().getIntExtra("current_user_id", NetworkingUtils.getCurrentUserId());
        if (currentUserId <= 0) {
            currentUserId = NetworkingUtils.getCurrentUserId();
        }
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(55, dbHelper);
            }
            // Opening the module counts as having seen the matches.
            dbHelper.readAllMatches(currentUserId);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        card = findViewById(R.id.suggest_card);
        emptyView = (TextView) findViewById(R.id.suggest_empty);
        card.setOnClickListener(onClickListener);
        findViewById(R.id.suggest_like).setOnClickListener(onClickListener);
        findViewById(R.id.suggest_dislike).setOnClickListener(onClickListener);

        ListView matches = (ListView) findViewById(R.id.suggest_matches);
        matchesAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, getMatchesCursor(),
                new String[]{"full_name", "position"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        matches.setAdapter(matchesAdapter);
        matches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openProfile((int) id);
            }
        });

        if (currentUserId <= 0) {
            CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
            showCard();
            return;
        }
        loadSuggestions();
        new FetchMMUserMatchesTask(this) {
            @Override
            protected void onPostExecute(List<Integer> matchedIds) {
                matchesAdapter.changeCursor(getMatchesCursor());
            }
        }.safeExecute(currentUserId);
    }

    private void loadSuggestions() {
        new FetchMMUserRatingsTask(this, MAX_SUGGESTIONS, true, true) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                Object list = result.get(FetchMMUserRatingsTask.RESULT_SUGGESTIONS);
                suggestions = list != null ? (List<MMUserRatingsModel>) list : new ArrayList<MMUserRatingsModel>();
                index = 0;
                showCard();
            }
        }.safeExecute();
    }

    private Cursor getMatchesCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().selectMatchedUsers(currentUserId, MATCH_COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Shows the next suggestion whose user is still stored, or the empty text when none is left.
     */
    private void showCard() {
        shownUser = null;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            while (shownUser == null && index < suggestions.size()) {
                MMUserModel other = suggestions.get(index).getOtherUserId();
                shownUser = other != null ? dbHelper.getMMUserDAO().queryForId(other.getId()) : null;
                if (shownUser == null) {
                    index++;
                }
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        card.setVisibility(shownUser != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.suggest_buttons).setVisibility(shownUser != null ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(shownUser != null ? View.GONE : View.VISIBLE);
        if (shownUser == null) {
            return;
        }
        ((TextView) findViewById(R.id.suggest_name)).setText(shownUser.getCurrentName(true));
        String position = shownUser.getPosition();
        String company = shownUser.getCompany();
        ((TextView) findViewById(R.id.suggest_sub_title)).setText(TextUtils.isEmpty(position) ? company
                : TextUtils.isEmpty(company) ? position : position + ", " + company);
        ImageView image = (ImageView) findViewById(R.id.suggest_image);
        image.setImageBitmap(null);
        AsyncImageLoader.displayImage(image, shownUser.getImageId());
    }

    private void rate(MMUserRatingsModel.LikeDislikeStatus status) {
        if (shownUser == null) {
            return;
        }
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            rated |= dbHelper.getPreparedQueries().updateLikeStatusForSuggestion(currentUserId, shownUser.getId(), status);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        index++;
        showCard();
    }

    private void openProfile(int userId) {
        startActivityForResult(new Intent(this, NetworkingProfileActivity.class)
                .putExtra(NetworkingProfileActivity.ARG_USER_ID, userId), 10001);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.suggest_like:
                    rate(MMUserRatingsModel.LikeDislikeStatus.LIKED);
                    break;
                case R.id.suggest_dislike:
                    rate(MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
                    break;
                case R.id.suggest_card:
                    if (shownUser != null) {
                        openProfile(shownUser.getId());
                    }
                    break;
            }
        }
    };

    /**
     * The choices made here are committed and go to the server when the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (rated) {
            rated = false;
            SQLiteDataHelper dbHelper = getHelperInternal(this);
            try {
                dbHelper.getPreparedQueries().commitAllPreparedSuggestion(currentUserId);
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
            startService(new Intent(this, UploadSuggestAndSwipeService.class)
                    .putExtra(UploadSuggestAndSwipeService.ARG_START_SOURCE, UploadSuggestAndSwipeService.START_SOURCE_MANUAL));
        }
    }

    @Override
    protected void onDestroy() {
        matchesAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        matchesAdapter.changeCursor(getMatchesCursor());
    }

    @Override
    public int getContentViewId() {
        return R.layout.activities_suggest;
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
