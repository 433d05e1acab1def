package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.SendScheduleInterestedTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendScheduleRatingTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Details of one program session, by the "id" extra: time, location, organisation, link, tags,
 * description and its speakers and exhibitors, with favourite, rating, calendar, floor map and
 * share actions.
 */
public class ProgramDetailsActivity extends BaseActivity {

    private int id;
    private ProgramModel model;
    private String location;
    private CharSequence tags;
    private int interactiveColor;
    private boolean shareEnabled;
    private boolean ratingEnabled;
    private Boolean isFavoriteFromStart;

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
                title = LFUtils.getTitle(1, dbHelper);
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
     * Runs in the background: reads the session and everything shown with it. Returns false when
     * the session is missing or hidden.
     */
    private boolean initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            model = dbHelper.getProgramsDAO().queryForId(id);
            if (model == null || !model.isVisible()) {
                return false;
            }
            location = dbHelper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 1, false);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            ratingEnabled = model.isRatingEnabled() && NetworkingUtils.getCurrentUserId() != -1;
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
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), 0);
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, getDate(), R.id.date, R.drawable.date,
                model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null, interactiveColor);
        addDetailsItem(itemsContainer, location, R.id.locations, R.drawable.map,
                model.getLocation() > 0 ? onClickListener : null, interactiveColor);
        addDetailsItem(itemsContainer, model.getOrganization(), -1, R.drawable.company, null, interactiveColor);
        addDetailsItem(itemsContainer, model.getUrl(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        addRelatedItems(itemsContainer, model.getEventId(), true, id, 1, 4, interactiveColor);
        addRelatedItems(itemsContainer, model.getEventId(), true, id, 1, 2, interactiveColor);

        if (ratingEnabled) {
            addDetailsDivider(itemsContainer, true);
            createRating();
        }

        // General sessions are part of everyone's program and cannot be made favourite.
        if (!model.isGeneral()) {
            favoriteButtons = addFavoriteButtons(stickyContainer, model.isFavorite(), onClickListener);
        }
        if (shareEnabled) {
            addShareButton(stickyContainer, onClickListener);
        }
        updateActionBarAlpha();
    }

    private String getDate() {
        if (model.getStartTime() == null) {
            return null;
        }
        SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", new Locale(Global.currentLanguage));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", new Locale(Global.currentLanguage));
        String date = day.format(model.getStartTime());
        if (model.getEndTime() != null) {
            date += " - " + time.format(model.getEndTime());
        }
        return date;
    }

    private void createRating() {
        View view = LayoutInflater.from(this).inflate(R.layout.activities_rating, itemsContainer, false);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.activities_rating_bar);
        ratingBar.setRating(model.getRating());
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (fromUser) {
                    sendRating(bar, (int) rating);
                }
            }
        });
        itemsContainer.addView(view);
    }

    /**
     * Sends the rating; only a rating the server accepted is stored, otherwise the bar shows the
     * stored one again.
     */
    private void sendRating(final RatingBar bar, final int rating) {
        if (!Network.isNetworkAvailable(this)) {
            bar.setRating(model.getRating());
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
            return;
        }
        new SendScheduleRatingTask(this, rating, id, null) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == RequestResult.Status.OK) {
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        model.setRating(rating);
                        dbHelper.getProgramsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    setResultUpdated();
                } else {
                    bar.setRating(model.getRating());
                }
            }
        }.execute();
    }

    /**
     * Stores the favourite locally; a signed-in user's interest is also sent to the server.
     */
    private void setFavorite(boolean favorite) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            model.setFavorite(favorite);
            dbHelper.getProgramsDAO().update(model);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        showFavorite(favoriteButtons, favorite);
        if (NetworkingUtils.getCurrentUserId() > 0 && Network.isNetworkAvailable(this)) {
            new SendScheduleInterestedTask(this, false, id, !favorite).execute();
        }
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
                case R.id.date: {
                    SQLiteDataHelper dbHelper = getHelperInternal(ProgramDetailsActivity.this);
                    try {
                        ActivityUnits.createEventInGoogleCalendar(ProgramDetailsActivity.this, model.getTitle(),
                                model.getBriefDescription(), location, model.getStartTime(), model.getEndTime(),
                                ConfigUnits.getString(dbHelper, "eventsTimeZone"));
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.locations: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event_id", model.getEventId());
                    ActivityUnits.openFloorMapActivityWithBundle(ProgramDetailsActivity.this, model.getLocation(), bundle);
                    break;
                }
                case R.id.website:
                    startActivity(new Intent(ProgramDetailsActivity.this, WebViewActivity.class)
                            .putExtra("url", model.getUrl()).putExtra("title", model.getTitle()));
                    break;
                case R.id.share: {
                    ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                            model.getUrl(), model.getTitle(), new ImageModel());
                    message.setDate(getDate());
                    message.setLocation(location);
                    startActivityForResult(new Intent(ProgramDetailsActivity.this, ShareActivity.class)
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
        // The program lists behind this screen reload the day of the session; that needs the
        // session, so nothing is reported before it is loaded.
        if (model != null) {
            Intent result = getResultIntent();
            if (result == null) {
                result = new Intent();
            }
            result.putExtra("favorite_is_changed", isFavoriteFromStart != null && isFavoriteFromStart != model.isFavorite());
            result.putExtra("date", model.getStartTime());
            setResult(10001, result);
        }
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
                // The session was removed: the caller reloads and this screen closes.
                CancelableSnackBar.make(getView(), ProgramDetailsActivity.this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
            }
        }
    }
}
