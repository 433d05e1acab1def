/*
 * Shows a preview of one stored event and lets the user download its full content before switching
 * to EventDetailsActivity. onCreate reads the action bar title and image provider, then starts
 * InitDataTask. InitDataTask fills fields from the EventModel and config off the main thread
 * (initData), then builds the rows on the main thread (setData). The download path runs
 * downloadEvent, then getData, then a chain of DiffUpdateTask, UpdateEventsListTask and one or two
 * GetNotificationsTask runs; each step continues only while the activity is neither destroyed nor
 * finishing. The initDataRun and diffUpdateRun flags gate late task results: clearing either one
 * turns the matching pending post-execute step into a no-op.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetNotificationsTask;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterUserNotifications;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.DrawableAlignedButton;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.PrivateEventLoginDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class EventPreviewActivity extends BaseActivity {

    private LayoutInflater inflater;

    private ViewGroup itemsContainer;

    private DetailsWebView fullDescriptionWebView;

    private TextView titleView;

    private ImageView image;

    /**
     * Text built by getDate; it stays empty when the event has no start time, which hides the date
     * row.
     */
    private String date;

    private String price;

    private String address;

    /**
     * Tag text from the prepared queries for the current language, shown as the last details row.
     */
    private SpannableStringBuilder tags;

    private String fullInfo;

    private String registrationUrl;

    /**
     * When this is -1, the registration button is not added and the second GetNotificationsTask
     * run is skipped.
     */
    private int currentUserId;

    private int eventId;

    /**
     * Colour used for tappable text and for tinting the icon of an interactive row.
     */
    private int interactiveColor;

    private EventModel model;

    private String title;

    /**
     * True when the event uses the configured default image or has no image id; setData then hides
     * the image view.
     */
    private boolean isDefaultImage;

    private String imageProvider;

    /**
     * Set when InitDataTask starts; setData only runs if it is still true when the task finishes.
     */
    private boolean initDataRun = false;

    /**
     * Set when a diff update result arrives; its background presence check only acts if this is
     * still true on completion.
     */
    private boolean diffUpdateRun = false;

    private String actionBarTitle;

    private boolean loginRequired = false;

    private InitDataTask initDataTask = null;

    /**
     * Progress dialog created in downloadEvent and dismissed on a failed update or just before
     * moving to the details screen.
     */
    private CustomProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            imageProvider = ConfigUnits.getString(helper, "api.image-provider-ex");
            String titleFromIntent = getIntent().getStringExtra("title");
            // A missing or empty "title" extra falls back to LFUtils.getTitle(27, helper).
            actionBarTitle = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(27, helper) : titleFromIntent;
            setTitle(actionBarTitle);
        } finally {
            // The helper is released in the finally block, so it is returned even when a config
            // lookup throws.
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        titleView = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        // Clearing both flags makes any InitDataTask or presence check still running skip its UI
        // work after the user leaves.
        if (initDataTask != null) initDataRun = false;
        super.onBackPressed();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.address:
                    // With invalid coordinates, tapping the address does nothing.
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventPreviewActivity.this, model.getLatitude(),
                                model.getLongitude(), title);
                    }
                    return;

                case R.id.download_event:
                    // Events that require a login go through the dialog, whose listener passes the
                    // code the user entered to downloadEvent; otherwise the model's own code is
                    // used.
                    if (loginRequired) {
                        new PrivateEventLoginDialog(EventPreviewActivity.this, R.style.PrivateEventLoginDialog,
                                loginListener, model.getCode(), true);
                    } else {
                        downloadEvent(model.getCode());
                    }
                    return;

                case R.id.registration:
                    // Opens WebViewActivity with the registration URL, the event title and the
                    // event id.
                    startActivity(new Intent(EventPreviewActivity.this, WebViewActivity.class).putExtra("url", registrationUrl)
                            .putExtra("title", title).putExtra("event_id", eventId));
                    return;

                default:
                    return;
            }
        }
    };

    private PrivateEventLoginDialog.Listener loginListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void login(int eventId, String code) {
            downloadEvent(code);
        }

        @Override
        public void cancel() {

        }
    };

    /**
     * Runs on InitDataTask's background thread and touches no views; it only fills the fields that
     * setData reads afterwards. The event id comes from the "event_id" extra (default 0), and the
     * result of queryForId is used directly.
     */
    private void initData() {
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            eventId = getIntent().getIntExtra("event_id", 0);
            model = helper.getEventsDAO().queryForId(eventId);
            interactiveColor = LFUtils.getInteractiveColor(helper);
            price = model.getPrice();
            title = model.getTitle();
            address = model.getAddress();
            loginRequired = model.isLoginRequired();
            // Dates are formatted in the configured "eventsTimeZone".
            date = getDate(ConfigUnits.getString(helper, "eventsTimeZone"));
            fullInfo = model.getDescription();
            registrationUrl = model.getRegistrationUrl();
            // The image counts as default when its id equals the configured
            // "imagesDefaultContentPageId" or is -1.
            isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId() || model.getImageId() == -1;
            currentUserId = NetworkingUtils.getCurrentUserId();

            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, eventId, 27, false);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rebuilds the details list from scratch on each call. Each row's thin divider is drawn only
     * when some later row will be shown. For example, with date and tags present but price and
     * address empty, the date row gets a divider, price and address add nothing, and tags, being
     * last, gets none. Shadowed full dividers separate the sections.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(this, image, model.getImageId(),
                    null, null, imageProvider);
        }
        if (isVisible(fullInfo)) initWebView();
        // The shadowed divider above the details rows is added only if at least one of those rows
        // will appear.
        if (isVisible(date) || isVisible(price) || isVisible(address) || isVisible(tags)) {
            addDivider(true);
        }
        initDetailsButton(date, -1, false, R.drawable.date,
                null, isVisible(price) || isVisible(address) || isVisible(tags));
        initDetailsButton(price, -1, false, R.drawable.price,
                null, isVisible(address) || isVisible(tags));
        initDetailsButton(address, R.id.address,
                ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()),
                R.drawable.address, onClickListener,
                isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);
        // The registration button needs both a registration URL and a user id other than -1.
        if (isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true);
            createRegistrationButton();
        }
        // The download button is offered only for events that are not marked as without content.
        if (!model.isWithoutContent()) {
            addDivider(true);
            createDownloadEvent();
        }
        addDivider(true);
    }

    /**
     * Returns an empty string when there is no start time, and ignores the end time in that case.
     * With only a start it gives "day, time". When the end falls on the same formatted day it
     * gives "day, 10:00 - 12:00". When the days differ, the builder is replaced and only "startDay
     * - endDay" remains, with no times. Day strings are lowercased and stripped of periods before
     * they are compared.
     */
    private String getDate(String timeZone) {
        StringBuilder dateBuilder = new StringBuilder();
        if (model.getStartTime() != null) {
            String startDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
                    .format(model.getStartTime()).toLowerCase().replaceAll("\\.", "");
            String startTime = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getStartTime(),
                    true, timeZone, Global.currentLanguage);
            dateBuilder.append(startDay).append(", ").append(startTime);
            if (model.getEndTime() != null) {
                String endDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
                        .format(model.getEndTime()).toLowerCase().replaceAll("\\.", "");
                String endTime = DateUtils.format(this, DateUtils.Type.CONTENT_PAGE, model.getEndTime(),
                        true, timeZone, Global.currentLanguage);
                dateBuilder.append(" - ").append(endTime);
                if (!startDay.equals(endDay)) {
                    dateBuilder = new StringBuilder();
                    dateBuilder.append(startDay).append(" - ").append(endDay);
                }
            }
        }
        return dateBuilder.toString();
    }

    /**
     * Adds nothing, not even a divider, when the text is empty. An id of -1 leaves the view's id
     * unchanged, and a null listener leaves the row untappable.
     */
    private void initDetailsButton(CharSequence text, int id, boolean isInteractive, int icon,
                                   View.OnClickListener clickListener, boolean drawDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.details_item,
                    itemsContainer, false);
            ImageView viewIcon = (ImageView) viewGroup.findViewById(R.id.icon);
            viewIcon.setImageResource(icon);
            TextView textView = (TextView) viewGroup.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) textView.setId(id);
            if (clickListener != null) textView.setOnClickListener(clickListener);
            if (isInteractive) {
                textView.setTextColor(interactiveColor);
                textView.setLinkTextColor(interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate() gives this icon its own drawable state, so tinting it does not recolour
            // other views that use the same resource.
            DrawableCompat.setTint(((ImageView) viewGroup.findViewById(R.id.icon)).getDrawable().mutate(),
                    isInteractive ? interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(viewGroup);
            if (drawDivider) addDivider(false);
        }
    }

    private void addDivider(boolean withShadows) {
        itemsContainer.addView(inflater.inflate(withShadows ? R.layout.details_divider_full_with_shadow
                : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * The web view's parent container becomes visible only here. The HTML is loaded with the
     * external storage directory as its base URL, so relative file references in the description
     * resolve against it.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                fullInfo, "text/html", "utf-8", null);
    }

    private void createDownloadEvent() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this,
                R.drawable.download_event), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_download));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.download_event);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    private void downloadEvent(final String code) {
        // Without a network the method only shows a snack bar; no dialog or task is created.
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, getString(R.string.network_unavailable), -1).show();
            return;
        }
        dialog = new CustomProgressDialog(this);
        dialog.setCancelable(false);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            String regId = Settings.get().getString("GCM regId");
            // When no "GCM regId" is stored, getData runs from RegisterUserNotifications's
            // completion, even if registration failed; otherwise it runs at once.
            if (TextUtils.isEmpty(regId)) {
                new RegisterUserNotifications(this) {
                    @Override
                    protected void onPostExecute(Boolean success) {
                        getData(code);
                    }
                };
            } else {
                getData(code);
            }
        } finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Chains the download steps: a public-event DiffUpdateTask for the code, then an events list
     * refresh, then notification fetches, and finally EventDetailsActivity is opened and this
     * activity finishes. A failed diff update shows a snack bar and dismisses the dialog. A failed
     * list refresh stops the chain without further action.
     */
    private void getData(final String code) {
        new DiffUpdateTask(this, DiffUpdateTask.Mode.PUBLIC_EVENT, code, false) {
            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                // Activity.isDestroyed exists only from API 17, so on API 16 and below the call is
                // skipped and only isFinishing is checked.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                        || !isDestroyed()) {
                    if (!isFinishing()) {
                        if (!result.isSuccess()) {
                            CancelableSnackBar.make(getView(), EventPreviewActivity.this, R.string.event_public_fail, -1).show();
                            dialog.dismiss();
                        } else {
                            new UpdateEventsListTask(getContext(), true) {

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                                            || !isDestroyed()) {
                                        if (!isFinishing()) {
                                            if (success) {
                                                // Both flags are cleared so that InitDataTask or
                                                // diff-update results arriving later do not rebuild
                                                // this screen, which is about to be replaced.
                                                EventPreviewActivity.this.initDataRun = false;
                                                EventPreviewActivity.this.diffUpdateRun = false;
                                                new GetNotificationsTask(EventPreviewActivity.this, false, false, code) {
                                                    @Override
                                                    protected void onPostExecute(Boolean result) {
                                                        super.onPostExecute(result);
                                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                                                                || !isDestroyed()) {
                                                            if (!isFinishing()) {
                                                                // Both branches open EventDetailsActivity with the
                                                                // same title and event id and then finish. A user id
                                                                // other than -1 first requires a second
                                                                // GetNotificationsTask run with its third argument
                                                                // set to true.
                                                                if (currentUserId != -1) {
                                                                    new GetNotificationsTask(EventPreviewActivity.this, false, true, code) {
                                                                        @Override
                                                                        protected void onPostExecute(Boolean result) {
                                                                            super.onPostExecute(result);
                                                                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                                                                                    || !isDestroyed()) {
                                                                                if (!isFinishing()) {
                                                                                    dialog.dismiss();
                                                                                    startActivityForResult(new Intent(EventPreviewActivity.this,
                                                                                                    EventDetailsActivity.class).putExtra("title", actionBarTitle)
                                                                                                    .putExtra("event_id", eventId),
                                                                                            10001);
                                                                                    finish();
                                                                                }
                                                                            }
                                                                        }
                                                                    }.execute();
                                                                } else {
                                                                    dialog.dismiss();
                                                                    startActivityForResult(new Intent(EventPreviewActivity.this,
                                                                                    EventDetailsActivity.class).putExtra("title", actionBarTitle)
                                                                                    .putExtra("event_id", eventId),
                                                                            10001);
                                                                    finish();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        }
                                    }
                                }
                            }.execute();
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // onBackPressed or the download flow can clear it before onPostExecute and cancel the
        // reaction.
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(EventPreviewActivity.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    Set<Integer> eventsId = new HashSet<>();
                    eventsId.add(eventId);
                    cursor = helper.getPreparedQueries().getEvents(Global.currentLanguage, null,
                            eventsId, null, new String[]{"E._id"});
                    // Only the E._id column is selected; any row for this event id means the event
                    // is still present.
                    return cursor.getCount() != 0;
                } finally {
                    // The helper is released and the cursor closed in the finally block, so both
                    // happen even when the query throws.
                    if (helper != null) OpenHelperManager.releaseHelper();
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean isPresent) {
                super.onPostExecute(isPresent);
                if (diffUpdateRun) {
                    if (isPresent) {
                        initDataTask = null;
                        // An AsyncTask instance can run only once, so reloading needs a new
                        // InitDataTask.
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    private void createRegistrationButton() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this,
                R.drawable.registration), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_registration));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.registration);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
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

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
    }

    /**
     * Loads the event on a background thread with a progress indicator. onPreExecute raises
     * initDataRun, and onPostExecute builds the views and hides the progress indicator only if the
     * flag was not cleared in the meantime.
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
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }

}
