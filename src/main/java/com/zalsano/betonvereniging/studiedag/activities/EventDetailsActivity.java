/*
 * Shows the details screen for one event. onCreate reads the event id from the intent and looks up
 * the event's content page. If none is found, it shows a notice and closes; otherwise it starts
 * InitDataTask. InitDataTask calls initData in doInBackground to copy database values into fields,
 * then calls setData in onPostExecute to rebuild the rows, module buttons, socials, registration,
 * delete and share views from those fields. Two click listeners route taps, one by view id and one
 * by tags stored on the button. A broadcast receiver and onResume refresh the notification badge,
 * and a diff-updated activity result either reloads the screen or closes it when the event is
 * gone.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.tasks.DeleteEventTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUsersInEventTask;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterEventNotifications;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.BadgeView;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.DrawableAlignedButton;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.List;

public class EventDetailsActivity extends BaseActivity {
    /**
     * Ids and colours shared by the build methods. eventId defaults to 0, which getModel treats as
     * "no event". currentUserId is -1 when no user is set, which hides registration. buttonsColor
     * stays -1 unless the model's colour string parses, and createModuleButton and
     * createMessagesButton only override the background when it differs from -1.
     */
    private int
            currentUserId,
            baseMarginHalf,
            eventId,
            buttonsColor = -1,
            interactiveColor;
    /**
     * Display values filled by initData and read by setData, the share action and the click
     * handlers. A null or empty value makes isVisible false, so setData skips the matching row.
     */
    private String
            phone,
            webSite,
            contactPerson,
            email,
            fullInfo,
            address,
            price,
            date,
            locations,
            registrationUrl,
            moreInfoUrl,
            eventCode,
            title;
    /**
     * Kept so onBackPressed and onPerformDiffUpdatedResult can tell whether a load was started; a
     * diff update replaces it with a fresh task.
     */
    private InitDataTask initDataTask = null;
    /**
     * initDataRun is set true in InitDataTask.onPreExecute and false by onBackPressed, and
     * onPostExecute only builds the views while it is still true. isDefaultImage hides the header
     * image. shareEnabled comes from the "sharingEnabled" config flag read in onCreate.
     */
    private boolean isDefaultImage,
            initDataRun = false,
    shareEnabled;
    private LayoutInflater inflater;
    private ViewGroup itemsContainer, stickyContainer;
    private TextView titleView;
    private ImageView image;
    private SpannableStringBuilder tags;
    private DetailsWebView fullDescriptionWebView;
    private String linkedIn, twitter, facebook;
    private EventModel eventModel;
    /**
     * Only set when a notification module button is built. updateNotificationBadge does nothing
     * while it is null, so the receiver and onResume can call it at any time.
     */
    private BadgeView notificationsBadge;
    private BroadcastReceiver notificationsBroadcast;
    /**
     * The event's content page, loaded by getModel; most rows, the share message and the map and
     * calendar actions read from it.
     */
    private ContentPageModel model;
    private String imageProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is released in the finally block even if a config or title lookup throws, and
        // the view lookups done here need the content view that the base class sets up before this
        // point.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");

            String title = getIntent().getStringExtra("title");
            // A missing or empty "title" extra falls back to a look-and-feel title fetched by its
            // numeric key.
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(27, helper);
            }
            setTitle(title);

            currentUserId = NetworkingUtils.getCurrentUserId();
            itemsContainer = (ViewGroup) findViewById(R.id.items_container);
            stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);
            titleView = (TextView) findViewById(R.id.title);
            image = (ImageView) findViewById(R.id.image);
            inflater = LayoutInflater.from(EventDetailsActivity.this);
            eventId = getIntent().getIntExtra("event_id", 0);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }


        // getModel returns false for an event id of 0 or for an event that has no content page.
        boolean hasModel = getModel();

        if (!hasModel) {
            CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
            // The activity closes 2000 ms after the notice so the snackbar is visible first; any
            // exception thrown by finish is printed instead of propagated.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        EventDetailsActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000L);
        } else {
            // The receiver is registered only in this branch, and onDestroy unregisters it only
            // when it is non-null, so the two calls always stay paired.
            initDataTask = new InitDataTask();
            initDataTask.safeExecute();

            notificationsBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateNotificationBadge();
                }
            };
            // The intent action is built by ActivityUnits from this activity and the
            // "notifications_broadcast" suffix, and the sender must use the same action for the
            // badge to refresh.
            registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "notifications_broadcast")));
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes a still-running InitDataTask skip setData in onPostExecute, so
        // views are not built for a screen that is closing.
        if (initDataTask != null) {
            initDataRun = false;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notificationsBroadcast != null) {
            unregisterReceiver(notificationsBroadcast);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers counts that changed while another screen was in front; the call is a no-op until
        // a badge exists.
        updateNotificationBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results come back from the share screen, which is started with request code 0. Only
        // results that isResultUpdated accepts trigger the availability check and reload.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Runs from InitDataTask.doInBackground and touches no views, only fields. It calls getModel
     * again so a reload after a diff update picks up a fresh content page. The event row is the
     * first result of a query on "_id".
     */
    private void initData() {
        getModel();

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            eventModel = helper.getEventsDAO().queryForEq("_id", eventId).get(0);
            eventCode = eventModel.getCode();
            interactiveColor = LFUtils.getInteractiveColor(helper);
            imageProvider = ConfigUnits.getString(helper, "api.image-provider-ex");
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        // Half the base margin is used for padding in the social and module buttons, and doubled
        // for the horizontal padding of the module buttons.
        baseMarginHalf = (int) getResources().getDimension(R.dimen.base_margin_half);
        phone = ViewUtils.clearNumber(model.getPhone().trim());
        webSite = model.getWebSite().replaceAll("https?://", "");
        contactPerson = model.getContactPerson();
        registrationUrl = eventModel.getRegistrationUrl();
        email = model.getEmail();
        twitter = model.getTwitter();
        facebook = model.getFacebook();
        linkedIn = model.getLinkedIn();
        fullInfo = model.getContent();

        address = model.getAddress();
        // The tag list is a spanned text built for the details view and shown like any other row;
        // an empty result hides the tags row.
        tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, model.getId(), 1003, false);
        try {
            // An unparsable or null colour string is printed and leaves buttonsColor at -1, so
            // module buttons keep their selector background.
            buttonsColor = Color.parseColor(model.getButtonsColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        price = model.getPrice();
        // The date text is formatted by the model using the configured "eventsTimeZone"; the
        // calendar action reads the same key again when tapped.
        date = model.getDate(this, ConfigUnits.getString(helper, "eventsTimeZone"));
        title = model.getTitle();
        locations = getFloor();
        moreInfoUrl = model.getPdfUrl();
        // When the content page uses the configured default image id, setData hides the header
        // image and the share message omits the image id.
        isDefaultImage = ConfigUnits.getInt(helper, "imagesDefaultContentPageId") == model.getImageId();
    }

    /**
     * Runs from InitDataTask.onPostExecute. It clears both containers first, so a reload after a
     * diff update replaces the rows instead of appending a second copy. The order of the calls
     * below is the visual order of the screen.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // For the default image the ImageView is hidden instead of loaded; otherwise the image is
        // fetched asynchronously by id through the configured provider.
        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(this, image, model.getImageId(), null, null, imageProvider);
        }


        // The web view stays hidden unless there is HTML content, because initWebView is the only
        // place that makes its parent visible.
        if (isVisible(fullInfo)) {
            initWebView();
        }


        createModuleButtons();

        // A shadowed divider separates the module buttons from the detail rows, and it is only
        // added when at least one detail row will follow.
        boolean hasMainContent = isVisible(contactPerson) || isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags);
        if (hasMainContent) {
            addDivider(true);
        }

        // The last argument of each initDetailsButton call is true only when some later row is
        // visible, so thin dividers sit between rows but never after the last one. For example,
        // with only the date and the tags set, the date row gets a divider and the tags row does
        // not.
        initDetailsButton(contactPerson, -1, false, R.drawable.person, null,
                isVisible(date) || isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

        // Adding to the calendar needs both start and end times. Without them the date row has no
        // listener and is drawn in the normal colour.
        View.OnClickListener clickListener = (model.getStartTime() == null || model.getEndTime() == null) ? null : onClickListener;
        initDetailsButton(date, R.id.date, model.getStartTime() != null && model.getEndTime() != null, R.drawable.date, clickListener,
                isVisible(price) || isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

        initDetailsButton(price, -1, false, R.drawable.price, null,
                isVisible(locations) || isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));

        // A null location counts as not fictive. In that case getFloor returns null, so the
        // locations row, and the listener that would call getLocation().getId(), are never added.
        boolean locationIsFictive = model.getLocation() != null && model.getLocation().isFictive();

        clickListener = locationIsFictive ? null : onClickListener;
        initDetailsButton(locations, R.id.locations, !locationIsFictive, R.drawable.map, clickListener,
                isVisible(phone) || isVisible(address) || isVisible(webSite) || isVisible(tags));


        initDetailsButton(phone, R.id.telephone, true, R.drawable.phone, onClickListener,
                isVisible(address) || isVisible(webSite) || isVisible(tags));

        // The address is drawn in the interactive colour only for valid coordinates. The listener
        // is attached either way, and the click handler checks the coordinates again before
        // opening the map.
        initDetailsButton(address, R.id.address, ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()),
                R.drawable.address, onClickListener, isVisible(webSite) || isVisible(tags));

        initDetailsButton(webSite, R.id.website, true, R.drawable.web, onClickListener, isVisible(tags));


        initDetailsButton(tags, -1, false, R.drawable.tags, null, false);

        if (isVisible(email) || isVisible(linkedIn) || isVisible(twitter) || isVisible(facebook)) {
            addDivider(true);
            createSocials();
        }

        // Registration needs both a URL and a current user; a user id of -1 hides the button.
        if (isVisible(registrationUrl) && currentUserId != -1) {
            addDivider(true);
            createRegistrationButton();
        }

        // The delete button is always added, preceded by its own shadowed divider.
        addDivider(true);

        createDeleteEvent();

        // The share bar goes into the sticky container rather than the scrolling items container.
        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * Builds one horizontal white bar with an icon for each contact channel that has a value. Each
     * icon carries the view id that onClickListener switches on.
     */
    private void createSocials() {

        LinearLayout container = new LinearLayout(this);
        container.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        container.setBackgroundColor(getResources().getColor(R.color.white));


        if (isVisible(email)) {
            container.addView(createSocial(R.id.email, R.drawable.ic_details_email));
        }
        if (isVisible(linkedIn)) {
            container.addView(createSocial(R.id.linkedin, R.drawable.ic_details_linkedin));
        }
        if (isVisible(twitter)) {
            container.addView(createSocial(R.id.twitter, R.drawable.ic_details_twitter));
        }

        if (isVisible(facebook)) {
            container.addView(createSocial(R.id.facebook, R.drawable.ic_details_facebook));
        }


        itemsContainer.addView(container);
    }

    /**
     * The view id is what routes the tap in onClickListener, so each social icon must be created
     * with one of the ids handled there.
     */
    private ImageView createSocial(int id, int res) {
        ImageView imageView = new ImageView(this);
        imageView.setId(id);
        imageView.setPadding(baseMarginHalf, baseMarginHalf, baseMarginHalf, baseMarginHalf);
        imageView.setImageResource(res);
        imageView.setOnClickListener(onClickListener);
        return imageView;
    }


    /**
     * Returns the location title only when the location exists, has a floor and is marked visible;
     * null hides the locations row.
     */
    private String getFloor() {
        if (model.getLocation() != null && model.getLocation().getFloor() != null && model.getLocation().isVisible()) {
            return model.getLocation().getTitle();
        } else {
            return null;
        }
    }

    private void createShareView() {
        LinearLayout linearLayout = new LinearLayout(this);
        // A weight of 1 makes the share button fill the width of its row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        linearLayout.addView(ViewUtils.createShareButton(this, onClickListener), params);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The bar background is a look-and-feel colour fetched by a numeric key and a variant
            // argument.
            linearLayout.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        stickyContainer.addView(linearLayout);
    }

    /**
     * Opens the registration URL through WebViewActivity when tapped, with the id
     * R.id.registration routing the click.
     */
    private void createRegistrationButton() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.registration), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_registration));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.registration);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * The tap goes through onClickListener to deleteEvent, which asks for confirmation before
     * anything is removed.
     */
    private void createDeleteEvent() {
        Button button = new DrawableAlignedButton(this);
        button.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.getVectorDrawable(this, R.drawable.delete_event), null, null, null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setText(getString(R.string.event_remove));
        button.setTextColor(getResources().getColor(R.color.black));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.networking_button));
        button.setId(R.id.delete_event);
        button.setOnClickListener(onClickListener);
        itemsContainer.addView(button);
    }

    /**
     * Builds one content-list row. Type, title and payload are stored as view tags because
     * onContentListClickListener reads everything it needs back from the tapped view. A shadowed
     * divider is added above each row.
     */
    private void createModuleButton(Drawable drawable, String title, int typeOfContent, String payload) {
        addDivider(true);

        Button button = new Button(this);

        // Turning off the state list animator on API 21 and later removes the raised press
        // elevation, so the rows look flat like the rest of the list.
        if (Build.VERSION.SDK_INT >= 21){
            button.setStateListAnimator(null);
        }

        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        // Clearing the transformation method shows the title as stored instead of in the button's
        // default all-caps form.
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(title);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setTag(R.id.type, typeOfContent);
        button.setTag(R.id.title, title);
        button.setTag(R.id.content, payload);
        button.setOnClickListener(onContentListClickListener);
        // A single line with an end ellipsis keeps long module titles from growing the row height.
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        if (buttonsColor != -1) {
            button.setBackgroundColor(buttonsColor);
        }

        itemsContainer.addView(button);
    }

    /**
     * Builds the same row as createModuleButton but wraps the button in a FrameLayout so a
     * BadgeView can be attached to it. The badge is kept in notificationsBadge for later count
     * updates.
     */
    private void createMessagesButton(Drawable drawable, String title, int typeOfContent, String payload){
        addDivider(true);

        FrameLayout frameLayout = new FrameLayout(this);

        Button button = new Button(this);

        if (Build.VERSION.SDK_INT >= 21){
            button.setStateListAnimator(null);
        }

        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_right), null);
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(this, 8));
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(title);
        button.setTextColor(getResources().getColor(R.color.button_white_with_arrow_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        LFUtils.setBgDrawable(button, getResources().getDrawable(R.drawable.white_selector));
        button.setTag(R.id.type, typeOfContent);
        button.setTag(R.id.title, title);
        button.setTag(R.id.content, payload);
        button.setOnClickListener(onContentListClickListener);
        button.setLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(baseMarginHalf * 2, 0, baseMarginHalf * 2, 0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        if (buttonsColor != -1) {
            button.setBackgroundColor(buttonsColor);
        }

        frameLayout.addView(button);

        itemsContainer.addView(frameLayout);

        // Only the most recently built notification row is kept in notificationsBadge, so the
        // count is shown on that row only.
        notificationsBadge = new BadgeView(this, frameLayout);
        notificationsBadge.setTextAppearance(this, android.R.style.TextAppearance_Small);
        notificationsBadge.setTextColor(getResources().getColor(R.color.badge_text_tab));
        notificationsBadge.setBackgroundResource(R.drawable.badge);
        notificationsBadge.setBadgePosition(2);

        final Button finalButton = button;
        // Badge margins depend on the arrow drawable's width, so they are computed after layout.
        // The listener removes itself, so the margins are set once and the first count is filled
        // in at the same time.
        button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int vMargin = (int) getResources().getDimension(R.dimen.badge_event);
                // Index 2 of getCompoundDrawables is the right-hand arrow. The horizontal margin
                // is the arrow width plus the badge margin plus the base margin, which places the
                // badge left of the arrow.
                int hMargin = finalButton.getCompoundDrawables()[2].getIntrinsicWidth() + vMargin + (int) getResources().getDimension(R.dimen.base_margin);
                notificationsBadge.setBadgeMargin(hMargin, vMargin);

                updateNotificationBadge();
                finalButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Adds one icon-and-text row when the text is non-empty; empty text adds nothing, not even the
     * trailing divider. An id of -1 keeps the layout's own id. A click listener is attached only
     * when one is given. The interactiveColor parameter picks the colour for both the text and the
     * icon tint, and it shadows the field of the same name.
     */
    private void initDetailsButton(CharSequence text, int id, boolean interactiveColor, int icon, View.OnClickListener clickListener, boolean addDivider) {
        if (!TextUtils.isEmpty(text)) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);
            TextView textView = (TextView) item.findViewById(R.id.text);
            textView.setText(text);
            if (id != -1) {
                textView.setId(id);
            }
            if (clickListener != null) {
                textView.setOnClickListener(clickListener);
            }
            if (interactiveColor) {
                textView.setTextColor(this.interactiveColor);
                textView.setLinkTextColor(this.interactiveColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.details_button_color));
            }
            // mutate gives this row's icon its own drawable state, so tinting it does not recolour
            // other views that use the same resource.
            DrawableCompat.setTint(((ImageView) item.findViewById(R.id.icon)).getDrawable().mutate(), interactiveColor ? this.interactiveColor : getResources().getColor(R.color.details_button_color));
            itemsContainer.addView(item);
            if (addDivider) {
                addDivider(false);
            }
        }
    }

    /**
     * Shadowed dividers separate sections; plain dividers separate rows inside the detail section.
     */
    private void addDivider(boolean shadowed) {
        itemsContainer.addView(inflater.inflate(shadowed ? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence);
    }

    /**
     * Consumes the cursor. moveToFirst is false for an empty result, and the cursor is closed even
     * if the move throws, so each query used only for this check is never left open.
     */
    private static boolean hasRows(Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setinteractiveColor(interactiveColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        // Using the external storage directory as the file base URL lets relative references in
        // the HTML resolve against files stored there.
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Adds a button for each content-list entry of this event. Module entries are dropped when
     * their module has no data for the event. Notification modules get a badge row. Web entries
     * that need a user id are dropped when no user is set.
     */
    private void createModuleButtons() {
        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor contentPages = null;
        try {
            int userId = NetworkingUtils.getCurrentUserId();
            contentPages = helper.getPreparedQueries().getContentList(58, true, eventId, Global.currentLanguage,
                    ContentListModel.COLUMN_NAMES_TO_SELECT);
            // The presence checks below run only when the list has rows. Each check closes its own
            // cursor through hasRows.
            if (contentPages.moveToFirst()) {
                // The program module counts as having data if either variant of the programDays
                // query, differing only in one boolean flag, returns a row.
                boolean programDays =
                        hasRows(helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, false, null, null, false,
                                    "_id"))
                        || hasRows(helper.getPreparedQueries().programDays(Global.currentLanguage, eventId, false, null, null, true,
                                    "_id"));
                boolean speakers = hasRows(helper.getPreparedQueries().
                        getSpeakers(Global.currentLanguage, eventId, false, null, null,
                                "_id"));
                boolean news = hasRows(helper.getPreparedQueries().
                        getNews(5, eventId, false, true, ConfigUnits.getBoolean(helper, "personalNewsEnabled"),
                                Global.currentLanguage, null, null, "_id"));
                boolean peoples = hasRows(helper.getPreparedQueries().
                        getParticipants(Global.currentLanguage, eventId, false, null, null, "_id"));
                boolean exhibitors = hasRows(helper.getPreparedQueries().
                        getExhibitors(Global.currentLanguage, eventId, false, null, null, false, "_id"));
                boolean polls = hasRows(helper.getPreparedQueries().
                        getPolls(Global.currentLanguage, -1, -1, -1, false, false, true, false,
                                eventId, "_id"));
                boolean myContent = hasRows(helper.getPreparedQueries().
                        getMyContent(Global.currentLanguage, false, -1, eventId, null));
                boolean gallery = hasRows(helper.getPreparedQueries().getAlbums(eventId, "_id"));

                int iconSize = getResources().getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
                // Column indexes are looked up once before the loop and reused for every row.
                int titleIndex = contentPages.getColumnIndex("localized_title");
                int imageIndex = contentPages.getColumnIndex("image");
                int typeOfContentIndex = contentPages.getColumnIndex("content_type");
                int payLoadIndex = contentPages.getColumnIndex("content");
                do {
                    int payLoadType = contentPages.getInt(typeOfContentIndex);
                    String payLoad = contentPages.getString(payLoadIndex);
                    String title = contentPages.getString(titleIndex);
                    int imageId = contentPages.getInt(imageIndex);

                    // Each icon is decoded from the stored image file and scaled to a square of
                    // iconSize pixels, with filtering enabled.
                    Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeFile(ImageUtils.getImageFile(imageId).getAbsolutePath()), iconSize,
                            iconSize, true));

                    if (payLoadType == ContentListModel.ContentType.MODULE.get()) {
                        int moduleId = Integer.valueOf(payLoad);
                        // hide modules that have no data for this event
                        if ((moduleId == 1 && !programDays) ||
                                (moduleId == 4 && !speakers) ||
                                (moduleId == 5 && !news) ||
                                (moduleId == 14 && !peoples) ||
                                (moduleId == 2 && !exhibitors) ||
                                (moduleId == 39 && !polls) ||
                                (moduleId == 71 && !myContent) ||
                                (moduleId == 18 && !gallery)
                                ) {
                            // In a do-while, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            continue;
                        }
                        // Notification modules are built with a badge and skip the plain module
                        // button below.
                        if (LFUtils.isNotificationModule(moduleId)) {
                            createMessagesButton(drawable, title, payLoadType, payLoad);
                            continue;
                        }
                    }

                    // A web container whose payload contains the "{userId}" placeholder is left
                    // out when the current user id is -1. All other entries get a plain module
                    // button.
                    if (!((payLoadType == ContentListModel.ContentType.WEB_CONTAINER.get() && payLoad.contains("{userId}") && userId == -1))) {
                        createModuleButton(drawable, title, payLoadType, payLoad);
                    }
                } while (contentPages.moveToNext());
            }
        } finally {
            // The list cursor is closed here unless something already closed it, and the helper is
            // released even if a query or a decode throws.
            if (contentPages != null && !contentPages.isClosed()) {
                contentPages.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside it, so the user has to pick
     * Cancel or the confirm button.
     */
    private void deleteEvent() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_remove_dialog_title)
                .setMessage(R.string.event_remove_dialog_text)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final CustomProgressDialog progress = new CustomProgressDialog(EventDetailsActivity.this);
                        new DeleteEventTask(EventDetailsActivity.this, eventId) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                progress.dismiss();
                                new RegisterEventNotifications(EventDetailsActivity.this,
                                        RegisterEventNotifications.Mode.DELETE, eventCode).execute();
                                eventModel.setIsDownload(false);
                                if (!Network.isNetworkAvailable(EventDetailsActivity.this)) {
                                    eventModel.setIsConnectionBetweenEventAndPushNotDeleted(true);
                                }

                                SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
                                try {
                                    helper.getEventsDAO().createOrUpdate(eventModel);
                                } finally {
                                    if (helper != null) {
                                        releaseHelperInternal();
                                    }
                                }

                                new UpdateEventsListTask(EventDetailsActivity.this, true).execute();
                                // Going through onBackPressed also clears initDataRun, so a load
                                // still in flight will not rebuild views on the closing screen.
                                onBackPressed();
                            }
                        }.execute();
                    }
                })
                .show();
    }

    /**
     * Loads field values in doInBackground through initData and builds the views in onPostExecute
     * through setData. The progress bar is shown before the load and hidden only after a build
     * that is still wanted.
     */
    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When onBackPressed has cleared the flag, neither setData nor hiding the progress bar
            // runs.
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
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

    @Override
    public int getContentViewId() {
        // The layout must contain the ids that onCreate and initWebView look up: the items and
        // sticky containers, the title, the image and the full-description web view.
        return R.layout.tourist_details;
    }

    /**
     * Routes taps by view id. The ids come from initDetailsButton, createSocial, the share button
     * and the registration and delete buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.telephone: {
                    ActivityUnits.makeCall(EventDetailsActivity.this, phone);
                    break;
                }
                case R.id.address: {
                    if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                        ActivityUnits.goToMap(EventDetailsActivity.this, model.getLatitude(), model.getLongitude(), title);
                    }
                    break;
                }
                case R.id.website: {
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, webSite);
                    break;
                }
                // The calendar entry uses the title, the HTML content as the description, the
                // model's start and end times, and the configured "eventsTimeZone". The date row
                // only gets this listener when both times are set.
                case R.id.date: {
                    SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
                    try {
                        ActivityUnits.createEventInGoogleCalendar(EventDetailsActivity.this, title, fullInfo, null, model.getStartTime(),
                                model.getEndTime(), ConfigUnits.getString(helper, "eventsTimeZone"));
                    } finally {
                        if (helper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                }
                case R.id.share: {
                    // The share payload collects every display field. The image id is added only
                    // for a non-default image. The result comes back through onActivityResult with
                    // request code 0.
                    ObjectToShare message = new ObjectToShare(title, fullInfo, webSite, title, model.getImage());
                    message.setEmail(email);
                    message.setPhone(phone);
                    message.setPdfUrl(moreInfoUrl);
                    message.setContactPerson(contactPerson);
                    message.setLinkedIn(linkedIn);
                    message.setTwitter(twitter);
                    message.setFacebook(facebook);
                    message.setPrice(price);
                    message.setDate(date);
                    message.setLocation(locations);
                    message.setPdfUrl(moreInfoUrl);
                    if (!isDefaultImage) {
                        message.setImageId(model.getImageId());
                    }
                    startActivityForResult(new Intent(EventDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("quickshare", true)
                            .putExtra("share_event", true), 0);
                    break;
                }
                case R.id.linkedin: {
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, linkedIn);
                    break;
                }
                case R.id.email: {
                    ActivityUnits.writeEmail(EventDetailsActivity.this, email);
                    break;
                }
                case R.id.facebook: {
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, facebook);
                    break;
                }
                case R.id.twitter: {
                    ActivityUnits.goToWebSite(EventDetailsActivity.this, twitter);
                    break;
                }
                // The floor map opens at the location's id and receives the event id in a bundle,
                // so the map can scope itself to this event.
                case R.id.locations: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event_id", eventId);
                    ActivityUnits.openFloorMapActivityWithBundle(EventDetailsActivity.this, model.getLocation().getId(),
                            bundle);
                    break;
                }
                case R.id.registration: {
                    startActivity(
                            new Intent(EventDetailsActivity.this, WebViewActivity.class)
                                    .putExtra("url", registrationUrl)
                                    .putExtra("title", title)
                                    .putExtra("event_id", eventId)
                    );
                    break;
                }
                case R.id.delete_event: {
                    deleteEvent();
                    break;
                }
            }
        }
    };

    /**
     * Reads the type, title and payload tags set by createModuleButton or createMessagesButton.
     * Every branch passes the event id in a bundle.
     */
    private View.OnClickListener onContentListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String payLoad = (String) v.getTag(R.id.content);
            final String name = (String) v.getTag(R.id.title);
            int contentType = (Integer) v.getTag(R.id.type);

            Bundle data = new Bundle();
            data.putInt("event_id", eventId);
            if (contentType == ContentListModel.ContentType.MODULE.get()) {
                final int moduleId = Integer.valueOf(payLoad);
                switch (moduleId) {
                    // Module 62 first fetches the ids of users in the event by event code and
                    // needs a network connection. It opens only when the returned set is
                    // non-empty; a null or empty set shows the nothing-to-show notice.
                    case 62: {
                        if (Network.isNetworkAvailable(EventDetailsActivity.this)) {
                            new GetUsersInEventTask(EventDetailsActivity.this, eventCode, true) {
                                @Override
                                protected void onPostExecute(HashSet<Integer> hashSet) {
                                    super.onPostExecute(hashSet);
                                    if (hashSet != null && !hashSet.isEmpty()) {
                                        Bundle data = new Bundle();
                                        data.putInt("event_id", eventId);
                                        data.putSerializable("ids", hashSet);
                                        ActivityUnits.goToModuleByActionType(moduleId, EventDetailsActivity.this,
                                                name, data);
                                    } else {
                                        CancelableSnackBar.make(getView(), EventDetailsActivity.this, R.string.nothing_to_show,
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.make(getView(), EventDetailsActivity.this, R.string.network_unavailable,
                                    Snackbar.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    default: {
                        // Notification modules are opened with "open_notifications" set to true.
                        if (LFUtils.isNotificationModule(moduleId)) {
                            data.putBoolean("open_notifications", true);
                        }
                        ActivityUnits.goToModuleByActionType(moduleId, EventDetailsActivity.this,
                                name, data);
                    }
                }
            } else if (contentType == ContentListModel.ContentType.CONTENT_PAGE.get()) {
                // For content pages the payload is parsed as the page id; for web containers it is
                // passed through unchanged.
                ActivityUnits.showContentPageById(EventDetailsActivity.this, Integer.valueOf(payLoad), name, false, data);
            } else if (contentType == ContentListModel.ContentType.WEB_CONTAINER.get()) {
                ActivityUnits.goToWebSiteFromContentList(EventDetailsActivity.this, payLoad, name, data);
            }
        }
    };

    /**
     * The badge count is the sum of three sources: the event's badge count, the configured
     * "unreadChats" value and the unread invitations of the current user. For example, 2 + 0 + 1
     * shows "3", and a total of 0 or less hides the badge.
     */
    public void updateNotificationBadge() {
        if (notificationsBadge != null) {
            SQLiteDataHelper helper = getHelperInternal(EventDetailsActivity.this);
            try {
                int count = LFUtils.getBadgeCountForEvent(eventId, helper)
                        + ConfigUnits.getInt(helper, "unreadChats")
                        + helper.getAllNotReadInvitations(Global.currentLanguage, NetworkingUtils.getCurrentUserId());
                if (count > 0) {
                    notificationsBadge.setText(String.valueOf(count));
                    notificationsBadge.show();
                } else {
                    notificationsBadge.hide();
                }
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Returns false when eventId is 0 or no content page has that event id; otherwise the first
     * matching page becomes model. An exception is printed and the method still returns true,
     * leaving model as it was.
     */
    private boolean getModel() {
        if (eventId != 0) {
            SQLiteDataHelper helper = getHelperInternal(this);
            try {
                List<ContentPageModel> contentPagesList = helper.getContentPagesDAO().queryForEq("eventId", eventId);
                if (contentPagesList.size() == 0) {
                    return false;
                }
                model = contentPagesList.get(0);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    releaseHelperInternal();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks in a background task whether the event is still available. If it is, a new
     * InitDataTask rebuilds the screen; if not, the activity reports the event as removed and
     * finishes.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The helper is taken from OpenHelperManager directly and released in the finally
                // block, whatever isEventAvailable returns or throws.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(EventDetailsActivity.this, SQLiteDataHelper.class);
                try {
                    return helper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId);
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean available) {
                super.onPostExecute(available);
                // diffUpdateRun is set when the reload starts and checked here before acting on the
                // result.
                if (diffUpdateRun) {
                    if (available) {
                        // Replacing the task resets the reference that onBackPressed checks, and
                        // safeExecute starts the full reload through initData and setData.
                        initDataTask = null;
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

}
