package com.zalsano.betonvereniging.studiedag.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.FilesLoadController;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.UserRelatedDataLoader;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.SelectCrossNavItemsTask;
import com.zalsano.betonvereniging.studiedag.tasks.UnRegisterUserNotifications;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

/**
 * Base of the app's screens. It sets the subclass's layout inside a drawer that holds the cross
 * navigation menu, colours the action bar with the look-and-feel colour, runs a diff update when
 * the screen comes back, passes "updated" and "removed" results back to the caller and opens PDF
 * files once they are downloaded.
 */
public abstract class BaseActivity extends AppCompatActivity implements FilesLoadController.Delegate {

    /**
     * Extras of the result intent: the screen changed data, or its item no longer exists.
     */
    public static final String RESULT_UPDATE = "result_update";
    public static final String RESULT_REMOVED = "result_removed";

    /**
     * A diff update runs on return to a screen only when the last one is older than this.
     */
    private static final long DIFF_UPDATE_INTERVAL = 1000 * 60;

    /**
     * True while one of the app's screens is in the foreground. Push notifications read it to
     * choose between a system notification and opening the content at once.
     */
    public static boolean isActive = false;

    /**
     * Set when a reload after a diff update starts, before its background step, and checked by the
     * subclasses' background reloads when they finish. Leaving the screen clears it, so a reload
     * that ends after that does nothing.
     */
    protected boolean diffUpdateRun = false;

    private final Handler handler = new Handler();
    private SQLiteDataHelper helper;
    private Intent resultIntent;

    private DrawerLayout drawerLayout;
    private LinearLayout leftDrawer;
    private FrameLayout contentFrame;
    private View progressBar;
    private View userProfile, settings, logOut;

    private ColorDrawable actionBarBackground;
    private int actionBarBgColor;
    private ScrollView scrollingContent;

    private DiffUpdateTask diffUpdateTask;
    private boolean pdfDelegateRegistered = false;
    private int pendingPdfId = -1;
    private String pendingPdfTitle;

    private BroadcastReceiver navigationReceiver;

    /**
     * The layout set as content view, inside the drawer.
     */
    public abstract int getContentViewId();

    /**
     * True for the screens that show one item.
     */
    public abstract boolean isSomeDetailsActivity();

    /**
     * True for the screens whose action bar lies over a header image and becomes opaque as the
     * content scrolls past that image.
     */
    public abstract boolean isHidingActionBar();

    /**
     * Height of the header image that the action bar fades in over; 0 keeps the bar opaque.
     */
    public abstract int getTopImageHeightForAbAnimation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen holds one helper for its whole life, so the database stays open while its
        // lists read the cursors that queries hand back after releasing their own helper.
        getHelper();
        // The action bar lies over the content only on screens that fade it in over a header.
        if (isHidingActionBar()) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            actionBarBgColor = LFUtils.getActionBarColor(dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setContentView(R.layout.base_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);
        leftDrawer = (LinearLayout) findViewById(R.id.base_left_drawer);
        contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        progressBar = findViewById(R.id.base_progress_bar);
        userProfile = findViewById(R.id.base_nav_user_profile);
        settings = findViewById(R.id.base_nav_settings);
        logOut = findViewById(R.id.base_nav_log_out);
        LayoutInflater.from(this).inflate(getContentViewId(), contentFrame, true);
        // The progress bar stays above the subclass's views.
        progressBar.bringToFront();

        initActionBar();
        initCrossNavigation();

        if (isActivityContainsPdf()) {
            registerPdfDelegate();
        }
        // A screen started with the update flag tells its caller to reload as well.
        if (getIntent().getBooleanExtra(RESULT_UPDATE, false)) {
            setResultUpdated();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (!shouldAddActionBar()) {
            actionBar.hide();
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBarBackground = new ColorDrawable(actionBarBgColor);
        actionBar.setBackgroundDrawable(actionBarBackground);
        if (isHidingActionBar()) {
            actionBarBackground.setAlpha(0);
            contentFrame.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateActionBarAlpha();
                }
            });
        }
    }

    /**
     * Sets the action bar's opacity from how far the content has scrolled past the header image:
     * transparent at the top, opaque once the image is scrolled away.
     */
    protected void updateActionBarAlpha() {
        if (actionBarBackground == null || !isHidingActionBar()) {
            return;
        }
        if (scrollingContent == null) {
            scrollingContent = findScrollView(contentFrame);
        }
        int scrollY = scrollingContent != null ? scrollingContent.getScrollY() : 0;
        ActionBar actionBar = getSupportActionBar();
        int range = getTopImageHeightForAbAnimation() - (actionBar != null ? actionBar.getHeight() : 0);
        int alpha = range <= 0 ? 255 : Math.min(255, Math.max(0, scrollY * 255 / range));
        actionBarBackground.setAlpha(alpha);
    }

    private ScrollView findScrollView(View view) {
        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView found = findScrollView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void initCrossNavigation() {
        if (isCrossNavigationProhibited()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        leftDrawer.setBackgroundColor(actionBarBgColor);
        userProfile.setOnClickListener(navigationClickListener);
        settings.setOnClickListener(navigationClickListener);
        logOut.setOnClickListener(navigationClickListener);
        loadCrossNavigation();

        navigationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadCrossNavigation();
            }
        };
        IntentFilter filter = new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "action_update_navigation_menu"));
        filter.addAction(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
        registerReceiver(navigationReceiver, filter);
    }

    private void loadCrossNavigation() {
        new SelectCrossNavItemsTask(this, (FrameLayout) findViewById(R.id.base_nav_list), leftDrawer,
                userProfile, settings, logOut, actionBarBgColor).safeExecute();
    }

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawers();
            switch (v.getId()) {
                case R.id.base_nav_user_profile:
                    ActivityUnits.goToModuleByActionType(64, BaseActivity.this, getTitleForModule(64), null);
                    break;
                case R.id.base_nav_settings:
                    ActivityUnits.goToModuleByActionType(50, BaseActivity.this, getTitleForModule(50), null);
                    break;
                case R.id.base_nav_log_out:
                    logOut();
                    break;
            }
        }
    };

    private String getTitleForModule(int actionType) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return LFUtils.getTitle(actionType, dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Unsubscribes the user's device, removes the user's data and starts the app again.
     */
    private void logOut() {
        final int currentUserId = NetworkingUtils.getCurrentUserId();
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
            return;
        }
        new UnRegisterUserNotifications(this, currentUserId, false, false) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    NetworkingUtils.deleteCurrentUserData(BaseActivity.this, currentUserId);
                    startActivity(new Intent(BaseActivity.this, SplashActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    CancelableSnackBar.make(getView(), BaseActivity.this, R.string.unknown_error, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public void openNavigationDrawer() {
        if (!isCrossNavigationProhibited()) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        diffUpdateRun = false;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (hideKeyboard()) {
            ViewUtils.hideSoftKeyboard(this);
        }
        // Also on the first resume, so that a first install gets the event's content at once.
        runDiffUpdate();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        diffUpdateRun = false;
        if (diffUpdateTask != null) {
            diffUpdateTask.cancel(true);
            diffUpdateTask = null;
        }
        if (navigationReceiver != null) {
            unregisterReceiver(navigationReceiver);
            navigationReceiver = null;
        }
        if (pdfDelegateRegistered) {
            FilesLoadController.getInstance().unregisterDelegate(this);
            pdfDelegateRegistered = false;
        }
        handler.removeCallbacksAndMessages(null);
        if (helper != null) {
            helper = null;
            OpenHelperManager.releaseHelper();
        }
        super.onDestroy();
    }

    /**
     * Runs a diff update unless the screen forbids it, one is running, the last one is recent or
     * the device is offline. A successful update reloads the screen through
     * onPerformDiffUpdatedResult and tells the caller that data changed.
     */
    private void runDiffUpdate() {
        if (isDiffUpdateProhibited() || DiffUpdateTask.isUpdateRun
                || System.currentTimeMillis() - DiffUpdateTask.lastUpdateTime < DIFF_UPDATE_INTERVAL
                || !Network.isNetworkAvailable(this)) {
            return;
        }
        diffUpdateTask = new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, "", false) {
            @Override
            protected void onPostExecute(UpdateResult updateResult) {
                super.onPostExecute(updateResult);
                diffUpdateTask = null;
                // The public events and the user-related data are loaded after each diff update.
                UserRelatedDataLoader.getInstance().startLoading(getApplicationContext(),
                        updateResult != null && updateResult.isSuccess());
                if (updateResult != null && updateResult.isSuccess() && !isFinishing()) {
                    setResultUpdated();
                    onPerformDiffUpdatedResult();
                }
            }
        };
        diffUpdateTask.execute();
    }

    /**
     * Reloads the screen's data after a diff update or a changed result from a child screen.
     * Subclasses call super first.
     */
    protected void onPerformDiffUpdatedResult() {
        scrollingContent = null;
        diffUpdateRun = true;
    }

    /**
     * False for the screens without an action bar (home screen, dialogs).
     */
    protected boolean shouldAddActionBar() {
        return true;
    }

    /**
     * True for the screens that must not show the cross navigation menu.
     */
    public boolean isCrossNavigationProhibited() {
        return false;
    }

    /**
     * True for the screens that must not start a diff update when they come back.
     */
    public boolean isDiffUpdateProhibited() {
        return false;
    }

    /**
     * True for the screens that hide the soft keyboard when they come to the front. Screens whose
     * main job is typing return false.
     */
    public boolean hideKeyboard() {
        return true;
    }

    /**
     * True for the screens that open downloaded PDF files, so they follow downloads from the
     * start.
     */
    public boolean isActivityContainsPdf() {
        return false;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The subclass's content, used as anchor for snackbars.
     */
    public View getView() {
        return contentFrame != null ? contentFrame : findViewById(android.R.id.content);
    }

    public void setSubTitle(String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    public void updateProgressBarVisibility(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showProgress(boolean visible) {
        updateProgressBarVisibility(visible);
    }

    /**
     * A helper held by the screen until it is destroyed.
     */
    public SQLiteDataHelper getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        }
        return helper;
    }

    /**
     * Every call here must be matched by one releaseHelperInternal, because OpenHelperManager
     * counts helper users.
     */
    protected SQLiteDataHelper getHelperInternal(Context context) {
        return OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }

    // Rows of the details screens

    /**
     * Adds one details row (icon and text) to the container and returns its text view, or returns
     * null and adds nothing for empty text. A row with a listener is drawn in the given
     * interactive colour, a row without one in the plain details colour. An id of -1 keeps the
     * layout's id.
     */
    public TextView addDetailsItem(ViewGroup container, CharSequence text, int id, int icon,
                                   View.OnClickListener clickListener, int interactiveColor) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        View item = LayoutInflater.from(this).inflate(R.layout.details_item, container, false);
        ImageView iconView = (ImageView) item.findViewById(R.id.icon);
        iconView.setImageResource(icon);
        TextView textView = (TextView) item.findViewById(R.id.text);
        textView.setText(text);
        if (id != -1) {
            textView.setId(id);
        }
        int color = clickListener != null ? interactiveColor : getResources().getColor(R.color.details_button_color);
        if (clickListener != null) {
            textView.setOnClickListener(clickListener);
        }
        textView.setTextColor(color);
        textView.setLinkTextColor(color);
        if (iconView.getDrawable() != null) {
            // mutate() keeps the tint from spreading to other users of the same drawable.
            DrawableCompat.setTint(iconView.getDrawable().mutate(), color);
        }
        container.addView(item);
        return textView;
    }

    /**
     * Fills the header of the details layout: title, sub title (hidden when empty) and image (hidden
     * for an id of 0 or less).
     */
    public void setDetailsHeader(CharSequence title, CharSequence subTitle, int imageId) {
        ((TextView) findViewById(R.id.details_title)).setText(title);
        TextView subTitleView = (TextView) findViewById(R.id.details_sub_title);
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        ImageView image = (ImageView) findViewById(R.id.details_image);
        if (imageId > 0) {
            image.setVisibility(View.VISIBLE);
            AsyncImageLoader.displayImage(image, imageId);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the HTML description of the details layout, or hides it when empty. Relative paths in
     * the HTML resolve against external storage, where the app keeps its files.
     */
    public void showDetailsDescription(String html, int interactiveColor) {
        DetailsWebView webView = (DetailsWebView) findViewById(R.id.details_description);
        if (TextUtils.isEmpty(html)) {
            ((View) webView.getParent()).setVisibility(View.GONE);
            return;
        }
        webView.setinteractiveColor(interactiveColor);
        ((View) webView.getParent()).setVisibility(View.VISIBLE);
        webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), html, "text/html", "utf-8", null);
    }

    /**
     * Adds the "add to favourites" and "remove from favourites" buttons (ids favorite_add and
     * favorite_remove) in the look-and-feel favourite colour; only the one that applies is shown.
     */
    public Button[] addFavoriteButtons(ViewGroup container, boolean favorite, View.OnClickListener clickListener) {
        Button[] buttons = new Button[]{
                ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, clickListener),
                ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, clickListener)};
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        container.addView(buttons[0], params);
        container.addView(buttons[1], params);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            container.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(105), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        showFavorite(buttons, favorite);
        return buttons;
    }

    public void showFavorite(Button[] buttons, boolean favorite) {
        buttons[0].setVisibility(favorite ? View.GONE : View.VISIBLE);
        buttons[1].setVisibility(favorite ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the share button (id share) in the look-and-feel share colour.
     */
    public void addShareButton(ViewGroup container, View.OnClickListener clickListener) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        View button = ViewUtils.createShareButton(this, clickListener);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            button.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        container.addView(button, params);
    }

    /**
     * Adds the items related to an item (sessions, speakers, exhibitors, novelties or facilities)
     * under the related module's title; a tap on one opens its details. The item is the left side
     * of the relation (isLeft) or the right side; the rows show the other side. Nothing is added
     * when there are no related items.
     */
    public void addRelatedItems(ViewGroup container, int eventId, boolean isLeft, int itemId, int leftActionType,
                                int rightActionType, int interactiveColor) {
        final int relatedActionType = isLeft ? rightActionType : leftActionType;
        String titleColumn;
        switch (relatedActionType) {
            case 1:
                titleColumn = "localizedProgramsTitle";
                break;
            case 4:
                // First name and family name, as the speakers list shows them.
                titleColumn = "COALESCE(localizedSpeakerFirstName || ' ', '') || localizedSpeakerFullName";
                break;
            case 29:
                titleColumn = "localizedFacilityTitle";
                break;
            case 2:
            case 13:
                titleColumn = "ILOC.title";
                break;
            default:
                return;
        }
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Cursor cursor = null;
        try {
            cursor = dbHelper.getPreparedQueries().getItemRelations(isLeft, eventId, Global.currentLanguage, itemId,
                    leftActionType, rightActionType, "I._id AS _id", titleColumn + " AS title");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            View header = LayoutInflater.from(this).inflate(R.layout.list_header, container, false);
            ((TextView) header.findViewById(R.id.title)).setText(LFUtils.getTitle(relatedActionType, dbHelper));
            container.addView(header);
            do {
                final int relatedId = cursor.getInt(cursor.getColumnIndex("_id"));
                addDetailsItem(container, cursor.getString(cursor.getColumnIndex("title")), -1, R.drawable.arrow_right,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDetails(relatedActionType, relatedId);
                            }
                        }, interactiveColor);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void openDetails(int actionType, int id) {
        Class<?> details;
        switch (actionType) {
            case 1:
                details = ProgramDetailsActivity.class;
                break;
            case 2:
                details = ExhibitorDetailsActivity.class;
                break;
            case 4:
                details = SpeakerDetailsActivity.class;
                break;
            case 13:
                details = NoveltyDetailsActivity.class;
                break;
            default:
                details = FacilityDetailsActivity.class;
                break;
        }
        startActivityForResult(new Intent(this, details).putExtra("id", id), 10001);
    }

    /**
     * Shadowed dividers separate sections; plain ones separate rows.
     */
    public void addDetailsDivider(ViewGroup container, boolean shadowed) {
        container.addView(LayoutInflater.from(this).inflate(shadowed ? R.layout.details_divider_full_with_shadow
                : R.layout.details_divider, container, false));
    }

    /**
     * Passes the results on to the fragments, as SplashActivity does: the login dialog starts the
     * social sign-in through its activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // The fragment list can contain null slots.
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    // Results passed back to the screen that started this one

    public Intent getResultIntent() {
        return resultIntent;
    }

    private Intent obtainResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    public void setResultUpdated() {
        setResult(RESULT_OK, obtainResultIntent().putExtra(RESULT_UPDATE, true));
    }

    public void setResultRemoved() {
        setResult(RESULT_OK, obtainResultIntent().putExtra(RESULT_REMOVED, true));
    }

    public boolean isResultUpdated(Intent data) {
        return data != null && data.getBooleanExtra(RESULT_UPDATE, false);
    }

    public boolean isResultRemoved(Intent data) {
        return data != null && data.getBooleanExtra(RESULT_REMOVED, false);
    }

    // PDF files

    /**
     * Opens the PDF stored under the id, or downloads it first and opens it when the download
     * ends.
     */
    public void tryToShowPdf(int pdfId, String title, String url) {
        if (FilesUtils.isPdfFileExists(this, pdfId)) {
            ActivityUnits.openPdfFile(this, FilesUtils.getPdfFile(this, pdfId), title);
        } else if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        } else {
            registerPdfDelegate();
            pendingPdfId = pdfId;
            pendingPdfTitle = title;
            FilesLoadController.getInstance().scheduleFileLoadTask(
                    new FilesLoadController.FileLoadTask(pdfId, url, FilesUtils.getPdfFile(this, pdfId)));
        }
    }

    private void registerPdfDelegate() {
        if (!pdfDelegateRegistered) {
            FilesLoadController.getInstance().registerDelegate(this);
            pdfDelegateRegistered = true;
        }
    }

    @Override
    public void onTaskScheduled(int fileEntityId, String fileEntityLink) {
        if (fileEntityId == pendingPdfId) {
            updateProgressBarVisibility(true);
        }
    }

    @Override
    public void onTaskStarted(int fileEntityId, String fileEntityLink) {
    }

    @Override
    public void onTaskCompleted(int fileEntityId, boolean success, String fileEntityLink) {
        if (fileEntityId != pendingPdfId) {
            return;
        }
        pendingPdfId = -1;
        updateProgressBarVisibility(false);
        if (success && FilesUtils.isPdfFileExists(this, fileEntityId)) {
            if (isActive && !isFinishing()) {
                ActivityUnits.openPdfFile(this, FilesUtils.getPdfFile(this, fileEntityId), pendingPdfTitle);
            }
        } else {
            CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, Snackbar.LENGTH_SHORT).show();
        }
    }
}
