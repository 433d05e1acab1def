/*
 * Shows one program session on the shared item-details screen and handles its rating. initData
 * reads the location name with a database helper. When rating applies, it also reads the event's
 * rating categories with the ratings and message already stored. setData builds the rows and then
 * either a single rating bar or one bar per category with a message. A single rating is sent at
 * once and stored only after the server accepts it. Category ratings are stored first as not sent
 * and then sent together with the message. Favourite changes are also reported to the server, and
 * putBackResult adds the session start so the screens behind can reload its day.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.SendScheduleInterestedTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendRatingsTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendScheduleRatingTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Details of one program session, by the "id" extra: time, location, organisation, link, tags,
 * description and its speakers and exhibitors, with favourite, rating, calendar, floor map and
 * share actions. Where the event has rating categories, the session is rated per category with a
 * message.
 */
public class ProgramDetailsActivity extends ItemDetailsActivity<ProgramModel> {

    /**
     * Location name read in initData; the location row, the calendar entry and the share message
     * all reuse it.
     */
    private String location;
    /**
     * True only when the session allows rating and a user is signed in, -1 standing for no user.
     */
    private boolean ratingEnabled;
    /**
     * Cleared in initData so a reload does not append the categories twice. Its order matches the
     * bars built in createCategoryRatings, and sendRatings pairs them by index.
     */
    private final List<RatingCategory> ratingCategories = new ArrayList<>();
    /**
     * One message for all categories, read in initData; null when there are no categories.
     */
    private String ratingMessage;

    @Override
    protected int getActionType() {
        return 1;
    }

    @Override
    protected RuntimeExceptionDao<ProgramModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getProgramsDAO();
    }

    /**
     * Runs in the background: reads everything shown with the session.
     */
    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        location = dbHelper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);
        ratingEnabled = model.isRatingEnabled() && NetworkingUtils.getCurrentUserId() != -1;
        ratingCategories.clear();
        if (ratingEnabled) {
            // The values are read by position 0, 1 and 2, so the order of the three column names
            // passed here must stay as it is.
            Cursor cursor = dbHelper.getPreparedQueries().getRatings(Global.currentLanguage, id, 1, "R._id", "L.title", "R.starsCount");
            try {
                while (cursor.moveToNext()) {
                    RatingCategory category = new RatingCategory();
                    category.id = cursor.getInt(0);
                    category.title = cursor.getString(1);
                    category.stars = cursor.getInt(2);
                    // Each category's earlier rating is read separately, so the bars show what the
                    // user already gave.
                    category.rating = dbHelper.getPreparedQueries().getSavedRating(category.id, id, 1);
                    ratingCategories.add(category);
                }
            } finally {
                cursor.close();
            }
            // The message is read through the first category's id only, since sendRatings stores
            // the same message with every category.
            ratingMessage = ratingCategories.isEmpty() ? null
                    : dbHelper.getPreparedQueries().getSavedRatingMessage(ratingCategories.get(0).id, id, 1);
        }
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), 0);
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        // The date row can be tapped to add a calendar entry only when both start and end are
        // known; getDate returns null without a start.
        addDetailsItem(itemsContainer, getDate(), R.id.date, R.drawable.date,
                model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null, interactiveColor);
        // The location row opens the floor map only for a location id above 0.
        addDetailsItem(itemsContainer, location, R.id.locations, R.drawable.map,
                model.getLocation() > 0 ? onClickListener : null, interactiveColor);
        addDetailsItem(itemsContainer, model.getOrganization(), -1, R.drawable.company, null, interactiveColor);
        addDetailsItem(itemsContainer, model.getUrl(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        // The session's event id and the value from getActionType go into both calls; only the
        // last argument differs, so each adds one related list.
        addRelatedItems(itemsContainer, model.getEventId(), true, id, 1, 4, interactiveColor);
        addRelatedItems(itemsContainer, model.getEventId(), true, id, 1, 2, interactiveColor);

        if (ratingEnabled) {
            addDetailsDivider(itemsContainer, true);
            // With no categories there is one bar that rates directly through the server.
            // Otherwise each category gets a bar, followed by a message field and a send button.
            if (ratingCategories.isEmpty()) {
                createRating();
            } else {
                createCategoryRatings();
            }
        }
        updateActionBarAlpha();
    }

    /**
     * General sessions are part of everyone's program and cannot be made favourite.
     */
    @Override
    protected boolean hasFavorite() {
        return !model.isGeneral();
    }

    @Override
    protected boolean isFavorite() {
        return model.isFavorite();
    }

    @Override
    protected void setItemFavorite(boolean favorite) {
        model.setFavorite(favorite);
    }

    /**
     * Produces "weekday day month year, HH:mm - HH:mm" in the current language: the start is shown
     * in full and the end by its time only, even when it falls on another day. Without an end,
     * only the start is shown.
     */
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
        // The bar starts at the rating stored on the model, so a reopened session shows the last
        // accepted rating.
        ratingBar.setRating(model.getRating());
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // fromUser skips changes made by setRating, including the reset in sendRating, so
                // a reset never sends again.
                if (fromUser) {
                    // The cast drops a half star, so 3.5 is sent as 3.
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
            // Offline the bar goes back to the stored rating, so it never shows a value that was
            // not saved.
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
                        // The model and its row change only here, after the server answered OK, so
                        // the stored rating is always one the server accepted.
                        model.setRating(rating);
                        dbHelper.getProgramsDAO().update(model);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    // Lets the screen behind reload with the new rating.
                    setResultUpdated();
                } else {
                    bar.setRating(model.getRating());
                }
            }
        }.execute();
    }

    /**
     * A bar for each rating category, the message and the send button.
     */
    private void createCategoryRatings() {
        final List<RatingBar> bars = new ArrayList<>();
        for (RatingCategory category : ratingCategories) {
            View view = LayoutInflater.from(this).inflate(R.layout.activities_rating, itemsContainer, false);
            ((TextView) view.findViewById(R.id.activities_rating_title)).setText(category.title);
            RatingBar bar = (RatingBar) view.findViewById(R.id.activities_rating_bar);
            // Each bar gets the category's own star count and its stored rating.
            bar.setNumStars(category.stars);
            bar.setRating(category.rating);
            bars.add(bar);
            itemsContainer.addView(view);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.activities_rating_message, itemsContainer, false);
        final EditText message = (EditText) view.findViewById(R.id.activities_rating_message);
        // Filled with the stored message, so a second send repeats it unless the user edits it.
        message.setText(ratingMessage);
        view.findViewById(R.id.activities_rating_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRatings(bars, message.getText().toString());
            }
        });
        itemsContainer.addView(view);
    }

    /**
     * Stores the ratings as not sent and sends them; SendRatingsTask marks them sent once the
     * server accepted them.
     */
    private void sendRatings(List<RatingBar> bars, String message) {
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The set of category ids tells SendRatingsTask which stored ratings belong to this send.
        HashSet<Integer> ratingIds = new HashSet<>();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // bars and ratingCategories were built in the same order, so index i pairs a bar with
            // its category.
            for (int i = 0; i < bars.size(); i++) {
                int ratingId = ratingCategories.get(i).id;
                // Ratings are cut to whole stars and saved with the message as not sent before the
                // request, so they stay stored if sending fails.
                dbHelper.getPreparedQueries().saveRating(ratingId, id, 1, (int) bars.get(i).getRating(), false, message);
                ratingIds.add(ratingId);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        new SendRatingsTask(this, id, 1, message, ratingIds) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == RequestResult.Status.OK) {
                    // Only success shows a message; on failure the ratings stay stored as not
                    // sent.
                    CancelableSnackBar.make(getView(), ProgramDetailsActivity.this, R.string.rating_sent, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Stores the favourite locally; a signed-in user's interest is also sent to the server.
     */
    @Override
    protected void setFavorite(boolean favorite) {
        super.setFavorite(favorite);
        // The server is told only for a signed-in user, id above 0, while online. Otherwise the
        // change stays local, and nothing here sends it later.
        if (NetworkingUtils.getCurrentUserId() > 0 && Network.isNetworkAvailable(this)) {
            new SendScheduleInterestedTask(this, false, id, !favorite).execute();
        }
    }

    @Override
    protected void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.date: {
                SQLiteDataHelper dbHelper = getHelperInternal(this);
                try {
                    // The calendar entry uses the configured event time zone, read from the
                    // database when the row is tapped.
                    ActivityUnits.createEventInGoogleCalendar(this, model.getTitle(),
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
                // The event id goes along with the location id so the floor map opens for this
                // session's event.
                bundle.putInt("event_id", model.getEventId());
                ActivityUnits.openFloorMapActivityWithBundle(this, model.getLocation(), bundle);
                break;
            }
            case R.id.website:
                // The session link opens inside the app in WebViewActivity, with the session
                // title, rather than through ActivityUnits.goToWebSite.
                startActivity(new Intent(this, WebViewActivity.class)
                        .putExtra("url", model.getUrl()).putExtra("title", model.getTitle()));
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getUrl(), model.getTitle(), new ImageModel());
        // The formatted date is null when the session has no start time.
        message.setDate(getDate());
        message.setLocation(location);
        return message;
    }

    /**
     * The program lists behind this screen reload the day of the session; that needs the
     * session, so nothing is reported before it is loaded.
     */
    @Override
    protected boolean putBackResult(Intent result) {
        if (model == null) {
            return false;
        }
        super.putBackResult(result);
        // The start time is added after the base class has filled the result, under the "date"
        // extra.
        result.putExtra("date", model.getStartTime());
        return true;
    }

    /**
     * A rating category of the event, with the rating stored for this session.
     */
    private static class RatingCategory {
        /**
         * Category row id, used to read, save and send this category's rating.
         */
        int id;
        String title;
        /**
         * Star count of the category's bar, and the rating stored for this session.
         */
        int stars;
        int rating;
    }
}
