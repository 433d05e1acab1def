/*
 * Shows the details of one team, chosen by the "id" intent extra. InitDataTask reads the team's
 * row on a background thread, and setData then builds the title, the tappable round image, the
 * HTML description, the related items and a sticky bar with favorite add and remove buttons.
 * Toggling a favorite needs a network connection and an external login. The flag is written to the
 * database first and reverted if SendTeamLikeTask reports failure. On Back, the activity returns
 * whether the favorite flag differs from its value at load. A diff-updated result from a child
 * activity reloads everything.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.SendTeamLikeTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CircularImageView;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.ZoomInImageDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Details for team
 */
public class TeamDetailsActivity extends BaseActivity {

    private CircularImageView image;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private int interactiveColor;
    private boolean isFavoriteFromStart;
    private DetailsWebView fullDescriptionWebView;

    private Button favoriteAdd;
    private Button favoriteRemove;

    private String title;
    /**
     * Taken from the "id" intent extra, defaulting to 0. It keys every database read and write on
     * this screen.
     */
    private int id;
    private String fullInfo;
    private int imageId;
    /**
     * Set by InitDataTask before loading and cleared on Back. setData runs only while it is still
     * true.
     */
    private boolean initDataRun = false;
    private LinearLayout header;
    private LayoutInflater inflater;
    private InitDataTask initDataTask = null;
    /**
     * The columns that initData reads by name from the teams cursor.
     */
    private final String[] COLUMNS = new String[] {
            "_id",
            "favorite",
            "title",
            "description",
            "right_item_id"
    };

    /**
     * Shared by the image and both favorite buttons, and dispatched by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SQLiteDataHelper dbHelper = getHelperInternal(TeamDetailsActivity.this);
            try {
                switch (v.getId()) {
                    case R.id.favorite_add:
                        checkAndSendFavorite(true);
                        break;

                    case R.id.image:
                        // imageId holds right_item_id from initData. It is also what the zoom
                        // dialog displays.
                        if (imageId != -1) {
                            new ZoomInImageDialog(TeamDetailsActivity.this, imageId, image, null);
                        }
                        break;
                    case R.id.favorite_remove:
                        checkAndSendFavorite(false);
                        break;
                    default:
                        break;
                }
            } finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        // The title comes from the intent if present. Otherwise it is read through LFUtils with
        // the helper held only for that call.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(76, dbHelper);
            }
            setTitle(title);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        image.setOnClickListener(onClickListener);
        header = (LinearLayout) titleView.getParent();
        inflater = LayoutInflater.from(this);

        // Loading runs off the UI thread. The views above must be looked up first, because setData
        // uses them in onPostExecute.
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results flagged as updated or removed trigger a reload, through
        // onPerformDiffUpdatedResult.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag stops a still-running load from calling setData after the screen is
        // left.
        if (initDataTask != null) {
            initDataRun = false;
        }
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Intent result = getResultIntent();
            if (result == null) {
                result = new Intent();
            }
            // The flag is re-read from the database. For example, a team that loaded as not
            // favorite and was then added gives true.
            result.putExtra("favorite_is_changed", isFavoriteFromStart != isFavorite());

            setResult(10001, result);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons exist only after setData has run createFavorites. Refreshing here picks up
        // favorite changes made elsewhere.
        if (favoriteAdd != null && favoriteRemove != null) {
            updateFavoritesButtons();
        }
    }

    /**
     * Runs on the background thread from InitDataTask, so it only fills fields and touches no
     * views.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            id = getIntent().getIntExtra("id", 0);
            Set<Integer> ids = new HashSet<>();
            ids.add(id);
            cursor = dbHelper.getPreparedQueries().getTeams(Global.currentLanguage, false, ids, null, COLUMNS);

            // The fields are assigned only when a row is found. Otherwise they keep their earlier
            // values, which are null or 0 on the first load.
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                fullInfo = cursor.getString(cursor.getColumnIndex("description"));
                isFavoriteFromStart = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;
                interactiveColor = LFUtils.getInteractiveColor(dbHelper);
                imageId = cursor.getInt(cursor.getColumnIndex("right_item_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs on the UI thread after each load. Both containers are emptied first so that a reload
     * does not duplicate rows or the favorites bar.
     */
    private void setData() {

        ViewUtils.setDetailsHeaderImage(this, findViewById(R.id.header), 0);
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        image.setBorderColor(getResources().getColor(R.color.action_bar_and_top_cel));
        image.setBorderWidth(LFUtils.getPixelsFromDp(this, 2));
        AsyncImageLoader.displayImage(image, imageId);

        // The web view is shown and loaded only when there is a description.
        if(isVisible(fullInfo)){
            initWebView();
        }

        // The related items go into itemsContainer, followed by a full-width divider. The
        // favorites bar goes into stickyContainer.
        ViewUtils.createItemRelations(this, 0, true, id, 76, 62, inflater, itemsContainer);

        addDivider(true);

        createFavorites();

        updateActionBarAlpha();
    }

    private void initWebView(){
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // The base URL is the external storage directory, so relative references in the
        // description HTML resolve against it.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }


    /**
     * Queries the database on every call, so both buttons reflect the stored flag rather than a
     * cached one.
     */
    private boolean isFavorite(){
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try{
            return dbHelper.getPreparedQueries().isFavorite(id, "Teams", "favorite");
        } finally {
            if(dbHelper != null){
                releaseHelperInternal();
            }
        }
    }

    private void updateFavoritesButtons(){
        // Exactly one button is meant to be visible: add when the team is not a favorite, remove
        // when it is.
        favoriteAdd.setVisibility(isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void createFavorites(){
        LinearLayout container = new LinearLayout(this);
        // Both buttons share weight 1, so whichever one is visible takes the full width once the
        // other is GONE.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);

        container.addView(favoriteAdd, params);
        container.addView(favoriteRemove, params);

        ImageView divider = new ImageView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.background));

        SQLiteDataHelper dbHelper = getHelperInternal(TeamDetailsActivity.this);
        try{
        container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // The buttons must be created before their visibility is set.
        updateFavoritesButtons();
        stickyContainer.addView(container);

    }

    /**
     * Without a network connection, only a snackbar is shown. If the user is not externally logged
     * in, a login dialog appears first, and the send happens only on successful login. Cancelling
     * does nothing.
     */
    private void checkAndSendFavorite(final boolean add){
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.no_connection, -1).show();
        } else {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            try {
                if (!Settings.get().getBoolean("externallyLoggedIn")) {
                    ExternalLoginDialogFragment fr = ExternalLoginDialogFragment.newInstance();
                    fr.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess(int userId) {
                            // The login is stored so that later toggles skip the dialog.
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            sendFavoriteToBackend(add);
                        }
                        
                        @Override
                        public void onCancel() {
                        }
                    });
                    fr.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    sendFavoriteToBackend(add);
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    /**
     * Writes the new flag locally before the request, so the UI state can be read back from the
     * database.
     */
    private void sendFavoriteToBackend(final boolean add){
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            dbHelper.getPreparedQueries().setFavorite(id, "Teams", "favorite", add);

            new SendTeamLikeTask(TeamDetailsActivity.this) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // On success, the buttons are swapped to match the stored flag. On failure,
                    // the flag is written back to !add and the buttons stay as they were. For
                    // example, if add is true and the request fails, the flag returns to not
                    // favorite and the add button is still shown.
                    if(result){
                        updateFavoritesButtons();
                    } else {
                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(TeamDetailsActivity.this, SQLiteDataHelper.class);
                        try{
                        dbHelper.getPreparedQueries().setFavorite(TeamDetailsActivity.this.id, "Teams", "favorite", !add);
                        } finally {
                            if(dbHelper != null){
                                OpenHelperManager.releaseHelper();
                            }
                        }
                    }
                }
            }.execute();
        } finally {
            if(dbHelper != null){
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Adds nothing when the text is empty. An id of -1 leaves the text view's id unchanged.
     */
    private void initDetailsButton(CharSequence text, int id, boolean color, int iconID, View.OnClickListener onClickListener, boolean divider){
        if (!TextUtils.isEmpty(text)) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageResource(iconID);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);
            if(id != -1) {
                textView.setId(id);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if(color) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // tint the icon with the text color
            Drawable drawable = ((ImageView) view.findViewById(R.id.icon)).getDrawable();
            // The drawable is mutated before tinting, so the tint does not spread to other users
            // of the same icon resource. The icon takes the same color as the text.
            DrawableCompat.setTint(drawable.mutate(), color ? interactiveColor : getResources().getColor(R.color.details_button_color));

            itemsContainer.addView(view);
            if(divider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean isFullWidth){
        // The full-width layout has a shadow. The other one is the plain row divider.
        itemsContainer.addView(inflater.inflate(isFullWidth ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(CharSequence item){
        return !TextUtils.isEmpty(item);
    }

    @Override
    public int getContentViewId() {
        return R.layout.team_details;
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // A fresh task is started because a task instance runs only once.
        initDataTask = null;
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    // the action bar is hidden on this screen
    @Override
    public boolean isHidingActionBar() {
        return true;
    }

    @Override
    public boolean isActivityContainsPdf() {
        return true;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // header is the title's parent layout, as found in onCreate.
        return header.getHeight();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground does the database
     * read.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped when Back cleared the flag while loading. In that case, the progress
            // indicator is also left as it is.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
