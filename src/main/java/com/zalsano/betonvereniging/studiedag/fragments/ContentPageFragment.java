/*
 * Builds one content page from the database and keeps its click actions working. The host calls
 * setData first, and onCreate/onSaveInstanceState carry those values across recreation.
 * onActivityCreated calls update, which reads the page and the config, clears both containers and
 * adds the title, image, video, HTML text, contact rows, contact form and share button again. One
 * shared click listener handles every row, the share button and the form's send button by view id.
 * It reads model, timeZone and id, which update sets. The YouTube player is kept so that the host
 * can leave full screen on back.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ShareActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.SendEmailTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one content page: title, image, video, text and the page's contact rows (date, price,
 * location, phone, address, website, brochure, e-mail and social links). A page with an e-mail
 * address has a contact form, whose message the server mails. With actions the page can be
 * shared; an info page (shown without action bar) has a button to close it.
 */
public class ContentPageFragment extends BaseFragment {

    /**
     * The id of the page to show. It is also sent with the contact form and used to build the
     * brochure's file id.
     */
    private int id;
    private String title;
    private boolean showTitle;
    private boolean showActions;
    private boolean infoPage;

    /**
     * Set by each update. It stays null when no page has this id, and then no rows exist to click.
     */
    private ContentPageModel model;
    private int interactiveColor;
    private boolean shareEnabled;
    /**
     * The event time zone from config. It is passed with the calendar event.
     */
    private String timeZone;

    private View rootView;
    private ViewGroup itemsContainer;
    private ViewGroup actionsContainer;

    /**
     * Null until the player has initialised. onBackPressed only touches it when it is set.
     */
    private YouTubePlayer tubePlayer;
    /**
     * Kept in step by the player's full-screen listener. onBackPressed resets it.
     */
    private boolean tubeFullScreen;

    /**
     * Call before the fragment is shown. showTitle puts the title above the page, showActions adds
     * the share button, infoPage adds the close button.
     */
    public ContentPageFragment setData(int id, String title, boolean showTitle, boolean showActions, boolean infoPage) {
        this.id = id;
        this.title = title;
        this.showTitle = showTitle;
        this.showActions = showActions;
        this.infoPage = infoPage;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment gets no setData call, so its values come back from the state that
        // onSaveInstanceState wrote. The keys must match on both sides.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            title = savedInstanceState.getString("title");
            showTitle = savedInstanceState.getBoolean("show_title");
            showActions = savedInstanceState.getBoolean("show_actions");
            infoPage = savedInstanceState.getBoolean("info_page");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("id", id);
        outState.putString("title", title);
        outState.putBoolean("show_title", showTitle);
        outState.putBoolean("show_actions", showActions);
        outState.putBoolean("info_page", infoPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // update does nothing until rootView is set here. That makes an early call from the host
        // harmless.
        rootView = inflater.inflate(R.layout.activities_content_page, container, false);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.content_page_items);
        actionsContainer = (ViewGroup) rootView.findViewById(R.id.content_page_actions);
        View close = rootView.findViewById(R.id.content_page_close);
        // The close button only shows on info pages. It gets its listener either way.
        close.setVisibility(infoPage ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing behaves like the back key, so the host decides what back does, for
                // example leaving the video's full screen.
                activity.onBackPressed();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first build waits until here because update uses activity for the rows and the share
        // button.
        update();
    }

    /**
     * Reads the page again and rebuilds the screen.
     */
    public void update() {
        if (rootView == null) {
            return;
        }
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // queryForId gives null for an unknown id. The config values are read in the same try
            // block, and the finally block releases the helper even when a query throws.
            model = dbHelper.getContentPagesDAO().queryForId(id);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // Both containers are emptied before the null check. A page that has disappeared leaves no
        // old rows or buttons behind.
        itemsContainer.removeAllViews();
        actionsContainer.removeAllViews();
        if (model == null) {
            return;
        }

        TextView titleView = (TextView) rootView.findViewById(R.id.content_page_title);
        // The page's own title wins. When it is empty, the title given in setData is used, for
        // example the menu title the page was opened from.
        String pageTitle = TextUtils.isEmpty(model.getTitle()) ? title : model.getTitle();
        titleView.setText(pageTitle);
        // The title is hidden unless showTitle is set and some title is not empty.
        titleView.setVisibility(showTitle && !TextUtils.isEmpty(pageTitle) ? View.VISIBLE : View.GONE);

        ImageView image = (ImageView) rootView.findViewById(R.id.content_page_image);
        // Only an image id above 0 is loaded. Zero or below hides the image view.
        if (model.getImageId() > 0) {
            image.setVisibility(View.VISIBLE);
            AsyncImageLoader.displayImage(image, model.getImageId());
        } else {
            image.setVisibility(View.GONE);
        }

        showVideo(model.getYoutube());

        DetailsWebView text = (DetailsWebView) rootView.findViewById(R.id.content_page_text);
        // Empty content hides the web view rather than loading an empty page.
        if (TextUtils.isEmpty(model.getContent())) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            text.setinteractiveColor(interactiveColor);
            // Relative paths in the HTML resolve against external storage, where the app keeps
            // its files.
            text.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), model.getContent(),
                    "text/html", "utf-8", null);
        }

        // Rows given -1 and no listener (contact person, price) cannot be clicked. The other rows
        // get a view id that onClickListener switches on.
        activity.addDetailsItem(itemsContainer, model.getContactPerson(), -1, R.drawable.person, null, interactiveColor);
        // The date row only takes clicks when both start and end are known, because the calendar
        // event is built from both.
        activity.addDetailsItem(itemsContainer, getDate(), R.id.date, R.drawable.date,
                model.getStartTime() != null && model.getEndTime() != null ? onClickListener : null, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getPrice(), -1, R.drawable.price, null, interactiveColor);
        // A location that is invisible or fictive gives the row a null title. The map is only
        // meant for real places.
        boolean hasLocation = model.getLocation() != null && model.getLocation().isVisible() && !model.getLocation().isFictive();
        activity.addDetailsItem(itemsContainer, hasLocation ? model.getLocation().getTitle() : null, R.id.locations,
                R.drawable.map, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, getPhone(), R.id.telephone, R.drawable.phone,
                onClickListener, interactiveColor);
        // The address row only opens the map when the coordinates pass the check. Otherwise it has
        // no listener.
        activity.addDetailsItem(itemsContainer, model.getAddress(), R.id.address, R.drawable.address,
                ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude()) ? onClickListener : null, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getWebSite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getPdfUrl(), R.id.link, R.drawable.content_file, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getEmail(), R.id.email, R.drawable.ic_details_email, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getLinkedIn(), R.id.linkedin, R.drawable.ic_details_linkedin, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getFacebook(), R.id.facebook, R.drawable.ic_details_facebook, onClickListener, interactiveColor);
        // The form exists only when the page has an e-mail address. Its send button shares
        // onClickListener, and sendContactForm looks up the form's fields.
        if (!TextUtils.isEmpty(model.getEmail())) {
            View form = LayoutInflater.from(activity).inflate(R.layout.content_page_contact_form, itemsContainer, false);
            form.findViewById(R.id.contact_send).setOnClickListener(onClickListener);
            itemsContainer.addView(form);
        }

        // Sharing needs both the caller's showActions and the sharingEnabled config value.
        if (showActions && shareEnabled) {
            activity.addShareButton(actionsContainer, onClickListener);
        }
    }

    /**
     * Without a start time the page has no date. With an end time only its hours and minutes are
     * added, so an end on a later day shows no day of its own.
     */
    private String getDate() {
        if (model.getStartTime() == null) {
            return null;
        }
        // The formats follow the device locale. The timeZone field is only used for the calendar
        // event.
        SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String date = day.format(model.getStartTime());
        if (model.getEndTime() != null) {
            date += " - " + time.format(model.getEndTime());
        }
        return date;
    }

    /**
     * Plays the page's video in the page. Without a link the player's place stays hidden.
     */
    private void showVideo(String link) {
        View videoContainer = rootView.findViewById(R.id.content_page_video);
        if (TextUtils.isEmpty(link)) {
            videoContainer.setVisibility(View.GONE);
            return;
        }
        videoContainer.setVisibility(View.VISIBLE);
        // A link with a v query parameter gives that value as the video id. Otherwise the last
        // path segment is taken, as in short links.
        Uri uri = Uri.parse(link);
        String videoId = uri.getQueryParameter("v");
        if (videoId == null) {
            videoId = uri.getLastPathSegment();
        }
        final String finalVideoId = videoId;
        YouTubePlayerSupportFragment playerFragment = new YouTubePlayerSupportFragment();
        playerFragment.initialize(getString(R.string.api_key), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                tubePlayer = player;
                player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
                player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean fullscreen) {
                        tubeFullScreen = fullscreen;
                    }
                });
                // A player that restored its own state keeps its video and position instead of
                // starting the video again.
                if (!wasRestored) {
                    player.loadVideo(finalVideoId);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // When the player fails, its place is hidden, just as for a page without a video.
                rootView.findViewById(R.id.content_page_video).setVisibility(View.GONE);
            }
        });
        // replace swaps out the player from an earlier update, so repeated updates do not stack
        // players in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.content_page_video, playerFragment).commit();
    }

    /**
     * True while the page's video plays in full screen.
     */
    public boolean getTubeFullScreen() {
        return tubeFullScreen;
    }

    /**
     * Leaves the video's full screen; the host calls this for back while getTubeFullScreen.
     */
    public void onBackPressed() {
        // Pausing and leaving full screen only happen while the player is ready and in full
        // screen. The flag is cleared in every case.
        if (tubePlayer != null && tubeFullScreen) {
            tubePlayer.pause();
            tubePlayer.setFullscreen(false);
        }
        tubeFullScreen = false;
    }

    /**
     * The phone number in dialling form; null when there is none.
     */
    private String getPhone() {
        return TextUtils.isEmpty(model.getPhone()) ? null : ViewUtils.clearNumber(model.getPhone());
    }

    /**
     * Sends the contact form, which needs a message; a sent message is cleared.
     */
    private void sendContactForm() {
        // The message field exists only in the contact form, and only that form's send button
        // leads here.
        final EditText message = (EditText) itemsContainer.findViewById(R.id.contact_message);
        // A message of spaces counts as empty. Name and e-mail are sent as typed, without checks
        // here.
        if (TextUtils.isEmpty(message.getText().toString().trim())) {
            message.setError(getString(R.string.message_body_empty));
            return;
        }
        new SendEmailTask(activity, ((EditText) itemsContainer.findViewById(R.id.contact_name)).getText().toString(),
                ((EditText) itemsContainer.findViewById(R.id.contact_email)).getText().toString(),
                message.getText().toString(), id, 1003) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // Only an OK result clears the message and shows the notice. Any other result
                // leaves the text so that it can be sent again.
                if (result != null && result.getStatus() == RequestResult.Status.OK) {
                    message.setText(null);
                    CancelableSnackBar.make(getView(), activity, R.string.contact_sent, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * One listener serves all clickable views. Each case matches a view id given to
     * addDetailsItem, the form's send button or the share button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.date:
                    ActivityUnits.createEventInGoogleCalendar(activity, model.getTitle(), null, model.getAddress(),
                            model.getStartTime(), model.getEndTime(), timeZone);
                    break;
                case R.id.locations: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("event_id", model.getEventId());
                    // The floor map opens at the page's location. The page's event id goes along
                    // in the bundle.
                    ActivityUnits.openFloorMapActivityWithBundle(activity, model.getLocation().getId(), bundle);
                    break;
                }
                case R.id.telephone:
                    // The number is cleaned the same way here as for the row's text.
                    ActivityUnits.makeCall(activity, getPhone());
                    break;
                case R.id.address:
                    ActivityUnits.goToMap(activity, model.getLatitude(), model.getLongitude(), model.getTitle());
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(activity, model.getWebSite());
                    break;
                case R.id.link:
                    // Content page brochures are stored under id + 3000000, apart from the other
                    // downloaded files.
                    activity.tryToShowPdf(3000000 + id, model.getTitle(), model.getPdfUrl());
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(activity, model.getEmail());
                    break;
                case R.id.contact_send:
                    sendContactForm();
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(activity, model.getLinkedIn());
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(activity, model.getTwitter());
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(activity, model.getFacebook());
                    break;
                case R.id.share: {
                    // The share message is built from the page's fields. Its date has the same
                    // text as the date row.
                    ObjectToShare message = new ObjectToShare(model.getTitle(), null, model.getWebSite(),
                            model.getTitle(), new ImageModel());
                    message.setEmail(model.getEmail());
                    message.setPhone(model.getPhone());
                    message.setPdfUrl(model.getPdfUrl());
                    message.setPrice(model.getPrice());
                    message.setDate(getDate());
                    message.setImageId(model.getImageId());
                    activity.startActivityForResult(new Intent(activity, ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("quickshare", true), 0);
                    break;
                }
            }
        }
    };
}
