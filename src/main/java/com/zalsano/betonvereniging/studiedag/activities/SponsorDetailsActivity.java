package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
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
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;

/**
 * Details of one sponsor, by the "id" extra: logo, description, booths on the floor map and
 * contact rows, with a share action.
 */
public class SponsorDetailsActivity extends BaseActivity {

    private int id;
    private SponsorModel model;
    private CharSequence tags;
    private int interactiveColor;
    private boolean shareEnabled;
    private Boolean isFavoriteFromStart;
    private String locations;
    private ArrayList<Integer> locationIds = new ArrayList<>();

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
                title = LFUtils.getTitle(6, dbHelper);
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
            model = dbHelper.getSponsorsDAO().queryForId(id);
            if (model == null || !model.isVisible()) {
                return false;
            }
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 6, false);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            locations = dbHelper.getPreparedQueries().getItemLocationsList(true, 6, Global.currentLanguage, id, true);
            locationIds.clear();
            Cursor cursor = dbHelper.getPreparedQueries().getItemLocations(true, 6, Global.currentLanguage, id, -1,
                    true, false, "L._id AS location_id");
            try {
                while (cursor.moveToNext()) {
                    locationIds.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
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
            isFavoriteFromStart = false;
        }
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, locations, R.id.locations, R.drawable.map, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getContactPerson(), -1, R.drawable.person, null, interactiveColor);
        addDetailsItem(itemsContainer, getPhone(), R.id.telephone, R.drawable.phone, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getAddress(), -1, R.drawable.address, null, interactiveColor);
        addDetailsItem(itemsContainer, model.getEmail(), R.id.email, R.drawable.ic_details_email, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getWebsite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getBrochure(), R.id.link, R.drawable.content_file, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getLinkedin(), R.id.linkedin, R.drawable.ic_details_linkedin, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getFacebook(), R.id.facebook, R.drawable.ic_details_facebook, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);
        if (shareEnabled) {
            addShareButton(stickyContainer, onClickListener);
        }
    }

    /**
     * The phone number in dialling form; null when the item has none.
     */
    private String getPhone() {
        return TextUtils.isEmpty(model.getPhone()) ? null : ViewUtils.clearNumber(model.getPhone());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locations:
                    // The floor map marks every booth of the item.
                    startActivityForResult(new Intent(SponsorDetailsActivity.this, FloorMapActivity.class)
                            .putExtra("booths", locationIds), 0);
                    break;
                case R.id.telephone:
                    ActivityUnits.makeCall(SponsorDetailsActivity.this, getPhone());
                    break;
                case R.id.email:
                    ActivityUnits.writeEmail(SponsorDetailsActivity.this, model.getEmail());
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, model.getWebsite());
                    break;
                case R.id.link:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, model.getBrochure());
                    break;
                case R.id.linkedin:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, model.getLinkedin());
                    break;
                case R.id.twitter:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, model.getTwitter());
                    break;
                case R.id.facebook:
                    ActivityUnits.goToWebSite(SponsorDetailsActivity.this, model.getFacebook());
                    break;
                case R.id.share: {
                    ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                            model.getWebsite(), model.getTitle(), new ImageModel());
                    message.setEmail(model.getEmail());
                    message.setPhone(model.getPhone());
                    message.setImageId(model.getImageId());
                    startActivityForResult(new Intent(SponsorDetailsActivity.this, ShareActivity.class)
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
                && isFavoriteFromStart != false);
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
                CancelableSnackBar.make(getView(), SponsorDetailsActivity.this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
            }
        }
    }
}
