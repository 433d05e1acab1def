package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BucketsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingChatActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingRegisterActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.GetBucketListTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetMeetingsNotAvailableTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUserQRCodeTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.DetailsWebView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SendInviteDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Profile of one networking user: picture, name, position and company, about text, contact and
 * social rows and tags. Another user can be made a favourite and sent a chat message or an
 * invitation to a meeting, and has a button to their goals when the bucket list button is enabled;
 * the current user sees the own QR code and can edit the profile.
 */
public class NetworkingProfileFragment extends BaseFragment {

    private int userId = -1;
    private MMUserModel model;
    private Boolean isFavoriteFromStart;

    private View rootView;
    private View header;
    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private Button[] favoriteButtons;
    private int interactiveColor;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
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
        return userId != -1 && userId == NetworkingUtils.getCurrentUserId();
    }

    /**
     * Reads the user again and rebuilds the profile.
     */
    public void update() {
        if (rootView == null) {
            return;
        }
        CharSequence tags;
        boolean inviteEnabled;
        String bucketListTitle;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            model = dbHelper.getMMUserDAO().queryForId(userId);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, userId, 62, false);
            inviteEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");
            bucketListTitle = ConfigUnits.getBoolean(dbHelper, "isBucketListButtonEnabled") ? LFUtils.getTitle(65, dbHelper) : null;
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (model == null) {
            return;
        }
        if (isFavoriteFromStart == null) {
            isFavoriteFromStart = model.isFavorite();
        }

        ((TextView) rootView.findViewById(R.id.details_title)).setText(model.getCurrentName(true));
        TextView subTitle = (TextView) rootView.findViewById(R.id.details_sub_title);
        String position = model.getPosition();
        String company = model.getCompany();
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
            about.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), model.getAbout(),
                    "text/html", "utf-8", null);
        }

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
        if (isCurrentUser()) {
            int qrId = Settings.get().getInt(Settings.KEY_CURRENT_USER_QR_ID, 0);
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
            stickyContainer.addView(edit, params);
        } else {
            favoriteButtons = activity.addFavoriteButtons(stickyContainer, model.isFavorite(), onClickListener);
            if (NetworkingUtils.getCurrentUserId() != -1) {
                Button chat = new Button(getActivity());
                chat.setId(R.id.send);
                chat.setText(R.string.activities_send_message);
                chat.setOnClickListener(onClickListener);
                stickyContainer.addView(chat, params);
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
                itemsContainer.addView(goals);
            }
        }
    }

    private void setFavorite(boolean favorite) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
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
        return TextUtils.isEmpty(model.getPhone()) ? null : ViewUtils.clearNumber(model.getPhone());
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
                                new SendInviteDialog(getActivity(), userId);
                            }
                        }
                    }.execute();
                    break;
                case R.id.bucket_list:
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
                    getActivity().startActivityForResult(new Intent(getActivity(), NetworkingRegisterActivity.class)
                            .putExtra("update", true)
                            .putExtra("title", String.valueOf(getActivity().getTitle())), 0);
                    break;
            }
        }
    };
}
