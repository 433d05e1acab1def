package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One news item, by the "id" extra: image, date, text, tags and the linked tweet or video, with
 * favourite and share actions.
 */
public class NewsDetailsActivity extends BaseActivity {

    private int id;
    private NewsModel model;
    private CharSequence tags;
    private int interactiveColor;
    private boolean shareEnabled;
    private Boolean isFavoriteFromStart;
    private String date;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private Button[] favoriteButtons;

    /**
     * onBackPressed clears this, so a load that ends after leaving builds no views.
     */
    private boolean initDataRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", 0);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(5, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        itemsContainer = (ViewGroup) findViewById(R.id.details_items);
        stickyContainer = (ViewGroup) findViewById(R.id.details_sticky);
        new InitDataTask().safeExecute();
    }

    /**
     * Runs in the background. Returns false when the item is missing or hidden.
     */
    private boolean initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            model = dbHelper.getNewsDAO().queryForId(id);
            if (model == null || !model.isVisible()) {
                return false;
            }
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 5, false);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            date = model.getDate() == null ? null
                    : new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale(Global.currentLanguage)).format(model.getDate());
            return true;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (isFavoriteFromStart == null) {
            isFavoriteFromStart = model.isFavorite();
        }
        setDetailsHeader(model.getTitle(), date, model.getImageId());
        showDetailsDescription(TextUtils.isEmpty(model.getFullDescription()) ? model.getBriefDescription()
                : model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getYoutube(), R.id.link, R.drawable.content_link, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        favoriteButtons = addFavoriteButtons(stickyContainer, model.isFavorite(), onClickListener);
        if (shareEnabled) {
            addShareButton(stickyContainer, onClickListener);
        }
    }

    private void setFavorite(boolean favorite) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            model.setFavorite(favorite);
            dbHelper.getNewsDAO().update(model);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        showFavorite(favoriteButtons, favorite);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_add:
                    setFavorite(true);
                    break;
                case R.id.favorite_remove:
                    setFavorite(false);
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(NewsDetailsActivity.this, model.getTwitter());
                    break;
                case R.id.link:
                    ActivityUnits.goToWebSite(NewsDetailsActivity.this, model.getYoutube());
                    break;
                case R.id.share: {
                    ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                            null, model.getTitle(), new ImageModel());
                    message.setDate(date);
                    message.setImageId(model.getImageId());
                    startActivityForResult(new Intent(NewsDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("quickshare", true), 0);
                    break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new InitDataTask().safeExecute();
    }

    @Override
    public void onBackPressed() {
        initDataRun = false;
        // The list behind this screen reloads only when the favourite changed.
        Intent result = getResultIntent();
        if (result == null) {
            result = new Intent();
        }
        result.putExtra("favorite_is_changed", model != null && isFavoriteFromStart != null
                && isFavoriteFromStart != model.isFavorite());
        setResult(10001, result);
        super.onBackPressed();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activities_details;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            initDataRun = true;
            return initData();
        }

        @Override
        protected void onPostExecute(Boolean found) {
            if (!initDataRun) {
                return;
            }
            updateProgressBarVisibility(false);
            if (found) {
                setData();
            } else {
                // The item was removed: the caller reloads and this screen closes.
                CancelableSnackBar.make(getView(), NewsDetailsActivity.this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
            }
        }
    }
}
