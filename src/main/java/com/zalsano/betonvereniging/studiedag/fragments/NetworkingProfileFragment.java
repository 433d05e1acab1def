/*
 * Shows the stored networking user, looked up by an id that setUserId supplies and that survives
 * recreation through the saved state. update reads the user and the config from the local
 * database, then clears and refills the detail rows and the sticky buttons. It runs on creation
 * and again whenever a background task finishes, so the screen always follows the database. Every
 * button and clickable row goes to one listener that switches on the view id. Social linking is a
 * round trip: the dialog index picks the matching entries of ACCOUNT_TYPES and ACCOUNT_REQUESTS,
 * the sign-in is started with that request code, and onActivityResult maps the code back to a
 * LinkAccountTask that carries the token.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BucketsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingChatActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingRegisterActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.ChangePasswordTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetBucketListTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetMeetingsNotAvailableTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUserQRCodeTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUsersTask;
import com.zalsano.betonvereniging.studiedag.tasks.LinkAccountTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SendInviteDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Profile of one networking user: picture, name, position and company, about text, contact and
 * social rows and tags. Another user can be made a favourite and sent a chat message or an
 * invitation to a meeting, and has a button to their goals when the bucket list button is enabled;
 * the current user sees the own QR code, can edit the profile, change the password and link or
 * unlink social accounts.
 */
public class NetworkingProfileFragment extends BaseFragment {

    /**
     * Request code of the profile form. It is started from this fragment, so its result comes back
     * to this fragment's onActivityResult.
     */
    private static final int REQUEST_EDIT = 1;
    // The social accounts in the order of the accounts dialog, and the requests that wait for
    // the token of their sign-in.
    private static final LinkAccountTask.TaskType[] ACCOUNT_TYPES = {LinkAccountTask.TaskType.LINKEDIN,
            LinkAccountTask.TaskType.TWITTER, LinkAccountTask.TaskType.FACEBOOK, LinkAccountTask.TaskType.GOOGLE};
    /**
     * Each entry pairs by index with ACCOUNT_TYPES. onActivityResult repeats these values as
     * literal cases, so a change here must be made there too.
     */
    private static final int[] ACCOUNT_REQUESTS = {10111, 10222, 10333, 10444};

    /**
     * -1 means no user is set; update then finds no model and leaves the profile empty.
     */
    private int userId = -1;
    private MMUserModel model;
    /**
     * Stays null until the first successful load and is then never set again, so later rebuilds
     * keep the opening value to compare against.
     */
    private Boolean isFavoriteFromStart;

    private View rootView;
    private View header;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    /**
     * Only filled for another user's profile; setFavorite hands these to the host to show the new
     * state.
     */
    private Button[] favoriteButtons;
    private int interactiveColor;

    /**
     * This must be called before the view is created, since update reads the id then. The id is
     * not in the arguments but is kept through onSaveInstanceState.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the id saved below, so a recreated fragment shows the same user.
            userId = savedInstanceState.getInt("user_id", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("user_id", userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null rootView marks the view as built, which update checks before doing anything.
        rootView = inflater.inflate(R.layout.activities_details, container, false);
        header = rootView.findViewById(R.id.details_header);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.details_items);
        stickyContainer = (ViewGroup) rootView.findViewById(R.id.details_sticky);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtils.setDetailsHeaderImage(getActivity(), header, 0);
        update();
        // The own QR code is fetched once it is missing; the profile shows it when it arrives.
        if (isCurrentUser() && Settings.get().getInt(Settings.KEY_CURRENT_USER_QR_ID, 0) == 0
                && Network.isNetworkAvailable(getActivity())) {
            // The task may finish after the fragment has left its activity, so the rebuild runs
            // only while it is added.
            new GetUserQRCodeTask(getActivity()) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (isAdded()) {
                        update();
                    }
                }
            }.safeExecute();
        }
    }

    private boolean isCurrentUser() {
        // The -1 check keeps a missing user id from matching a missing current user, which is also
        // -1.
        return userId != -1 && userId == NetworkingUtils.getCurrentUserId();
    }

    /**
     * Reads the user again and rebuilds the profile.
     */
    public void update() {
        // update is public and may be called before onCreateView; it then does nothing.
        if (rootView == null) {
            return;
        }
        CharSequence tags;
        boolean inviteEnabled;
        String bucketListTitle;
        // All database reads happen in one block, and the helper is released before any view work
        // starts.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            model = dbHelper.getMMUserDAO().queryForId(userId);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, userId, 62, false);
            inviteEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");
            // A null title means the goals button is not shown.
            bucketListTitle = ConfigUnits.getBoolean(dbHelper, "isBucketListButtonEnabled") ? LFUtils.getTitle(65, dbHelper) : null;
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        // Both containers are cleared on every call, so repeated updates never duplicate rows.
        // They are cleared even when the user is not found, which leaves the profile empty.
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (model == null) {
            return;
        }
        // The favourite state from the first load becomes the baseline for isFavoriteChanged.
        if (isFavoriteFromStart == null) {
            isFavoriteFromStart = model.isFavorite();
        }

        ((TextView) rootView.findViewById(R.id.details_title)).setText(model.getCurrentName(true));
        TextView subTitle = (TextView) rootView.findViewById(R.id.details_sub_title);
        String position = model.getPosition();
        String company = model.getCompany();
        // With position "P" and company "C" the subtitle is "P, C". An empty position gives just
        // "C", an empty company just "P". When both are empty the subtitle is hidden.
        String positionAndCompany = TextUtils.isEmpty(position) ? company
                : TextUtils.isEmpty(company) ? position : position + ", " + company;
        subTitle.setText(positionAndCompany);
        subTitle.setVisibility(TextUtils.isEmpty(positionAndCompany) ? View.GONE : View.VISIBLE);
        ImageView image = (ImageView) rootView.findViewById(R.id.details_image);
        AsyncImageLoader.displayImage(image, model.getImageId());

        DetailsWebView about = (DetailsWebView) rootView.findViewById(R.id.details_description);
        if (TextUtils.isEmpty(model.getAbout())) {
            ((View) about.getParent()).setVisibility(View.GONE);
        } else {
            ((View) about.getParent()).setVisibility(View.VISIBLE);
            about.setinteractiveColor(interactiveColor);
            // External storage is the base URL, so relative file references in the about HTML
            // resolve there.
            about.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), model.getAbout(),
                    "text/html", "utf-8", null);
        }

        // Rows given a view id get the shared listener, whose switch acts on that id. Rows given
        // -1 get no listener and are text only.
        activity.addDetailsItem(itemsContainer, getPhone(), R.id.telephone, R.drawable.phone,
                onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getAddress(), -1, R.drawable.address, null, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getWebSite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getSector(), -1, R.drawable.sector, null, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getExpertise(), -1, R.drawable.expertise, null, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getLinkedInUrl(), R.id.linkedin, R.drawable.ic_details_linkedin,
                onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getTwitterUrl(), R.id.twitter, R.drawable.ic_details_twitter,
                onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, model.getFacebookUrl(), R.id.facebook, R.drawable.ic_details_facebook,
                onClickListener, interactiveColor);
        activity.addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The owner sees the QR code and the edit, password and accounts buttons. Anyone else gets
        // the favourite, chat, invite and goals controls.
        if (isCurrentUser()) {
            int qrId = Settings.get().getInt(Settings.KEY_CURRENT_USER_QR_ID, 0);
            // The QR id stays 0 until the task started in onActivityCreated stores it; that task
            // then calls update again.
            if (qrId > 0) {
                ImageView qrCode = new ImageView(getActivity());
                qrCode.setAdjustViewBounds(true);
                AsyncImageLoader.displayImage(qrCode, qrId);
                itemsContainer.addView(qrCode);
            }
            Button edit = new Button(getActivity());
            edit.setId(R.id.edit);
            edit.setText(R.string.activities_edit_profile);
            edit.setOnClickListener(onClickListener);
            // One params object serves all sticky buttons: width 0 with weight 1 makes them share
            // the row equally.
            stickyContainer.addView(edit, params);
            Button password = new Button(getActivity());
            password.setId(R.id.password);
            password.setText(R.string.networking_change_password);
            password.setOnClickListener(onClickListener);
            stickyContainer.addView(password, params);
            Button accounts = new Button(getActivity());
            accounts.setId(R.id.socials);
            accounts.setText(R.string.networking_social_accounts);
            accounts.setOnClickListener(onClickListener);
            stickyContainer.addView(accounts, params);
        } else {
            favoriteButtons = activity.addFavoriteButtons(stickyContainer, model.isFavorite(), onClickListener);
            // Chat and invite need someone logged in, which is shown by a current user id other
            // than -1.
            if (NetworkingUtils.getCurrentUserId() != -1) {
                Button chat = new Button(getActivity());
                chat.setId(R.id.send);
                chat.setText(R.string.activities_send_message);
                chat.setOnClickListener(onClickListener);
                stickyContainer.addView(chat, params);
                // Invite also needs the networkingInvitationsEnabled config flag read in the
                // database block above.
                if (inviteEnabled) {
                    Button invite = new Button(getActivity());
                    invite.setId(R.id.invite);
                    invite.setText(R.string.invite);
                    invite.setOnClickListener(onClickListener);
                    stickyContainer.addView(invite, params);
                }
            }
            if (bucketListTitle != null) {
                Button goals = new Button(getActivity());
                goals.setId(R.id.bucket_list);
                goals.setText(bucketListTitle);
                goals.setOnClickListener(onClickListener);
                // Goals are added to the scrolling items rather than the sticky bar.
                itemsContainer.addView(goals);
            }
        }
    }

    private void setFavorite(boolean favorite) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The change is made on the in-memory model and written to the database, which is why
            // isFavoriteChanged sees it.
            model.setFavorite(favorite);
            dbHelper.getMMUserDAO().update(model);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        activity.showFavorite(favoriteButtons, favorite);
    }

    /**
     * True when the favourite differs from the one the profile opened with.
     */
    public boolean isFavoriteChanged() {
        // Opening as a favourite and then removing it gives true; adding it back gives false
        // again.
        return model != null && isFavoriteFromStart != null && isFavoriteFromStart != model.isFavorite();
    }

    /**
     * Height of the header, over which the action bar fades in; 0 before layout.
     */
    public int getHeaderHeight() {
        return header != null ? header.getHeight() : 0;
    }

    /**
     * The phone number in dialling form; null when there is none.
     */
    private String getPhone() {
        // The same cleaned number is used for the phone row and for the call, so both show the
        // same digits.
        return TextUtils.isEmpty(model.getPhone()) ? null : ViewUtils.clearNumber(model.getPhone());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The ids are the ones given to the views in update and to the favourite buttons made
            // by the host.
            switch (v.getId()) {
                case R.id.favorite_add:
                    setFavorite(true);
                    break;
                case R.id.favorite_remove:
                    setFavorite(false);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(getActivity(), getPhone());
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(getActivity(), model.getWebSite());
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(getActivity(), model.getLinkedInUrl());
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(getActivity(), model.getTwitterUrl());
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(getActivity(), model.getFacebookUrl());
                    break;
                case R.id.send:
                    // The chat is started from the activity, not the fragment, so its result (code
                    // 0) goes to the activity and not to this fragment.
                    getActivity().startActivityForResult(new Intent(getActivity(), NetworkingChatActivity.class)
                            .putExtra(NetworkingChatActivity.ARG_USER_ID, userId), 0);
                    break;
                case R.id.invite:
                    // The times already taken are fetched first, so that the dialog offers free ones.
                    new GetMeetingsNotAvailableTask(getActivity(), NetworkingUtils.getCurrentUserId()) {
                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (isAdded()) {
                                // The dialog opens only if the fragment is still added when the
                                // fetch ends.
                                new SendInviteDialog(getActivity(), userId);
                            }
                        }
                    }.execute();
                    break;
                case R.id.bucket_list:
                    // The user's goal list is fetched first; the buckets screen opens when the
                    // fetch ends, whatever its result.
                    new GetBucketListTask(getActivity(), userId) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (isAdded()) {
                                getActivity().startActivityForResult(new Intent(getActivity(), BucketsActivity.class)
                                        .putExtra(BucketsActivity.USER_ID, userId), 0);
                            }
                        }
                    }.execute();
                    break;
                case R.id.edit:
                    // The form reads the stored profile from these extras, the tags from the
                    // stored user.
                    startActivityForResult(new Intent(getActivity(), NetworkingRegisterActivity.class)
                            .putExtra("update", true)
                            .putExtra("title", String.valueOf(getActivity().getTitle()))
                            .putExtra(NetworkingRegisterActivity.ARG_FIRST_NAME, model.getFirstName())
                            .putExtra(NetworkingRegisterActivity.ARG_INSERTION, model.getNameInsertion())
                            .putExtra(NetworkingRegisterActivity.ARG_LAST_NAME, model.getLastName())
                            .putExtra(NetworkingRegisterActivity.ARG_COMPANY, model.getCompany())
                            .putExtra(NetworkingRegisterActivity.ARG_POSITION, model.getPosition())
                            .putExtra(NetworkingRegisterActivity.ARG_ADDRESS, model.getAddress())
                            .putExtra(NetworkingRegisterActivity.ARG_PHONE, model.getPhone())
                            .putExtra(NetworkingRegisterActivity.ARG_WEBSITE, model.getWebSite())
                            .putExtra(NetworkingRegisterActivity.ARG_SECTOR, model.getSector())
                            .putExtra(NetworkingRegisterActivity.ARG_EXPERTISE, model.getExpertise())
                            .putExtra(NetworkingRegisterActivity.ARG_ABOUT, model.getAbout())
                            .putExtra(NetworkingRegisterActivity.ARG_IMAGE_ID, model.getImageId())
                            .putExtra(NetworkingRegisterActivity.ARG_LOGO_ID, model.getImageId())
                            .putExtra(NetworkingRegisterActivity.ARG_HIDDEN, model.isHidden()), REQUEST_EDIT);
                    break;
                case R.id.password:
                    showChangePassword();
                    break;
                case R.id.socials:
                    showSocialAccounts();
                    break;
            }
        }
    };

    /**
     * Asks for the current and the new password and sends them.
     */
    private void showChangePassword() {
        // The fields are inflated with no parent because the dialog takes them as its own view.
        final View fields = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.networking_change_password)
                .setView(fields)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The two fields are read only when OK is pressed; cancel sends nothing.
                        changePassword(((EditText) fields.findViewById(R.id.old_password)).getText().toString(),
                                ((EditText) fields.findViewById(R.id.new_password)).getText().toString());
                    }
                }).show();
    }

    private void changePassword(String oldPassword, final String newPassword) {
        String url;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The URL is looked up before the task starts, so the helper is not held during the
            // request.
            url = ApiUrls.get(dbHelper, ApiUrls.USER_UPDATE_PASSWORD);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        new ChangePasswordTask(getActivity(), url, oldPassword, newPassword) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // When the change fails or the fragment has left, the stored password stays as it
                // was.
                if (result.getStatus() != RequestResult.Status.OK || !isAdded()) {
                    return;
                }
                // The stored password follows the change, as it follows a login.
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    ConfigUnits.saveToConfig(dbHelper, "mbUserPassword", newPassword, true);
                } finally {
                    if (dbHelper != null) OpenHelperManager.releaseHelper();
                }
                CancelableSnackBar.make(getView(), getActivity(), R.string.networking_password_changed,
                        Snackbar.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * The social accounts that can be linked: one is chosen, then linked through its sign-in or
     * unlinked.
     */
    private void showSocialAccounts() {
        // The labels must stay in the same order as ACCOUNT_TYPES, because the checked position
        // indexes that array.
        String[] accounts = {getString(R.string.label_linkedin), getString(R.string.label_twitter),
                getString(R.string.label_facebook), getString(R.string.label_google)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.networking_social_accounts)
                .setSingleChoiceItems(accounts, 0, null)
                .setPositiveButton(R.string.networking_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Linking goes through the account's sign-in first to get a token.
                        signIn(((AlertDialog) dialog).getListView().getCheckedItemPosition());
                    }
                })
                .setNegativeButton(R.string.networking_unlink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlinking needs no sign-in and sends a null token.
                        linkAccount(ACCOUNT_TYPES[((AlertDialog) dialog).getListView().getCheckedItemPosition()], false, null);
                    }
                }).show();
    }

    /**
     * Opens the account's sign-in, whose token comes back in onActivityResult.
     */
    private void signIn(int account) {
        // Without a network only a snackbar shows, and no sign-in starts.
        if (!Network.isNetworkAvailable(getActivity())) {
            CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        } else if (ACCOUNT_TYPES[account] == LinkAccountTask.TaskType.GOOGLE) {
            // An ID token for the server client id is requested; onActivityResult takes it from
            // the sign-in result under code 10444.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .build();
            GoogleApiClient client = new GoogleApiClient.Builder(getActivity())
                    .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                    .build();
            // The client is only used to build the sign-in intent; the result comes back under the
            // Google request code.
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), ACCOUNT_REQUESTS[account]);
        } else {
            // The other accounts go through the web OAuth screen, which is told the account by its
            // request code and returns the token as the "token" extra.
            startActivityForResult(new Intent(getActivity(), WebViewOauthActivity.class)
                    .putExtra("selected_account", ACCOUNT_REQUESTS[account]), ACCOUNT_REQUESTS[account]);
        }
    }

    /**
     * The link flag chooses the snackbar message. The token is null when unlinking.
     */
    private void linkAccount(LinkAccountTask.TaskType type, final boolean link, String token) {
        LinkAccountTask task = new LinkAccountTask(getActivity()) {
            @Override
            protected void onPostExecute(RequestResult result) {
                super.onPostExecute(result);
                // A failed request or a detached fragment shows no message here.
                if (result.getStatus() == RequestResult.Status.OK && isAdded()) {
                    CancelableSnackBar.make(getView(), getActivity(),
                            link ? R.string.networking_account_linked : R.string.networking_account_unlinked,
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        task.setTaskType(type);
        task.setLinkTo(link);
        task.setAccessString(token);
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The token is null when no data comes back; the Google case reads its token from the
        // intent instead.
        String token = data == null ? null : data.getStringExtra("token");
        switch (requestCode) {
            case REQUEST_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    // The saved profile comes back with the networking users' update.
                    new GetUsersTask(getActivity(), true) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (isAdded()) {
                                update();
                            }
                        }
                    }.execute();
                }
                break;
            // The LinkedIn, Twitter and Facebook cases link only on RESULT_OK; a cancelled sign-in
            // does nothing.
            case 10111: // linkedin
                if (resultCode == Activity.RESULT_OK) {
                    linkAccount(LinkAccountTask.TaskType.LINKEDIN, true, token);
                }
                break;
            case 10222: // twitter
                if (resultCode == Activity.RESULT_OK) {
                    linkAccount(LinkAccountTask.TaskType.TWITTER, true, token);
                }
                break;
            case 10333: // facebook
                if (resultCode == Activity.RESULT_OK) {
                    linkAccount(LinkAccountTask.TaskType.FACEBOOK, true, token);
                }
                break;
            case 10444: // google
                // The Google case does not check the result code. A cancelled or failed sign-in
                // fails the success check and shows the login error.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess() && result.getSignInAccount() != null) {
                    linkAccount(LinkAccountTask.TaskType.GOOGLE, true, result.getSignInAccount().getIdToken());
                } else {
                    CancelableSnackBar.make(getView(), getActivity(), R.string.networking_login_error, Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
