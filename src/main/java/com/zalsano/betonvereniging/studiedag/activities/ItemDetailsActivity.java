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
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;

/**
 * Base of the screens that show one item of a module, by the "id" extra, in the details layout.
 * It sets the title (the "title" extra or the module's title), loads the item in the background,
 * shows it or closes with a "removed" result when it is missing or hidden, reloads after a diff
 * update or a changed result, adds the favourite and share buttons and reports back whether the
 * favourite changed.
 */
public abstract class ItemDetailsActivity<M extends BaseLocalizableModel<?>> extends BaseActivity {

    protected int id;
    protected M model;
    protected CharSequence tags;
    protected int interactiveColor;
    protected boolean shareEnabled;
    /**
     * The item's booths, on the screens that show them (initBooths).
     */
    protected String locations;
    private ArrayList<Integer> locationIds = new ArrayList<>();

    protected ViewGroup itemsContainer;
    protected ViewGroup stickyContainer;

    private Boolean isFavoriteFromStart;
    private Button[] favoriteButtons;

    /**
     * onBackPressed clears this, so a load that ends after leaving builds no views.
     */
    private boolean initDataRun = false;

    /**
     * Action type of the item's module: its title is the default screen title, and its tags are
     * shown.
     */
    protected abstract int getActionType();

    /**
     * The table of the item.
     */
    protected abstract RuntimeExceptionDao<M, Integer> getDao(SQLiteDataHelper dbHelper);

    /**
     * Adds the screen's own views for the loaded item to the containers, which are empty.
     */
    protected abstract void setData();

    /**
     * Handles a click on one of the screen's own rows.
     */
    protected abstract void onItemClick(View v);

    /**
     * What the share button shares.
     */
    protected abstract ObjectToShare getShareMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", 0);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(getActionType(), dbHelper);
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
            model = getDao(dbHelper).queryForId(id);
            if (model == null || !model.isVisible()) {
                return false;
            }
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, getActionType(), false);
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
            initData(dbHelper);
            return true;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Runs in the background once the item is read: reads what only this screen shows with it.
     */
    protected void initData(SQLiteDataHelper dbHelper) {
    }

    private void showData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();
        if (isFavoriteFromStart == null) {
            isFavoriteFromStart = isFavorite();
        }
        setData();

        if (hasFavorite()) {
            favoriteButtons = addFavoriteButtons(stickyContainer, isFavorite(), onClickListener);
        }
        if (shareEnabled) {
            addShareButton(stickyContainer, onClickListener);
        }
    }

    // Favourite

    /**
     * True when the favourite buttons show for the item. Screens that say true store the
     * favourite in setItemFavorite.
     */
    protected boolean hasFavorite() {
        return false;
    }

    /**
     * The item's favourite; false for the items that cannot be made favourite.
     */
    protected boolean isFavorite() {
        return false;
    }

    /**
     * Sets the favourite on the model, which is then stored; only called on screens that show
     * the favourite buttons.
     */
    protected void setItemFavorite(boolean favorite) {
    }

    /**
     * Stores the item's favourite and shows the button that now applies.
     */
    protected void setFavorite(boolean favorite) {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setItemFavorite(favorite);
            getDao(dbHelper).update(model);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        showFavorite(favoriteButtons, favorite);
    }

    /**
     * Puts what the screen behind this one reads into the result set on leaving; false sets no
     * result.
     */
    protected boolean putBackResult(Intent result) {
        // The list behind this screen reloads only when the favourite changed.
        result.putExtra("favorite_is_changed", model != null && isFavoriteFromStart != null
                && isFavoriteFromStart != isFavorite());
        return true;
    }

    // Rows shared by several screens

    /**
     * The phone number in dialling form; null when the item has none.
     */
    protected String getDialNumber(String phone) {
        return TextUtils.isEmpty(phone) ? null : ViewUtils.clearNumber(phone);
    }

    /**
     * "title first insertion last", leaving out the empty parts; the item's title when all are
     * empty.
     */
    protected String getPersonName(String nameTitle, String firstName, String insertion, String lastName) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{nameTitle, firstName, insertion, lastName}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        return name.length() > 0 ? name.toString() : model.getTitle();
    }

    protected String getPositionAndCompany(String position, String company) {
        if (TextUtils.isEmpty(position)) {
            return company;
        }
        return TextUtils.isEmpty(company) ? position : position + ", " + company;
    }

    /**
     * Runs in the background: reads the item's booths on the floor map, their names into
     * locations and their ids for showBooths.
     */
    protected void initBooths(SQLiteDataHelper dbHelper) {
        locations = dbHelper.getPreparedQueries().getItemLocationsList(true, getActionType(), Global.currentLanguage, id, true);
        locationIds.clear();
        Cursor cursor = dbHelper.getPreparedQueries().getItemLocations(true, getActionType(), Global.currentLanguage, id, -1,
                true, false, "L._id AS location_id");
        try {
            while (cursor.moveToNext()) {
                locationIds.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The floor map marks the item's booth; of several booths the user first picks one.
     */
    protected void showBooths() {
        if (locationIds.size() > 1) {
            startActivityForResult(new Intent(this, SelectLocationActivity.class).putIntegerArrayListExtra("location_ids", locationIds), 0);
        } else {
            startActivityForResult(new Intent(this, FloorMapActivity.class).putExtra("booths", locationIds), 0);
        }
    }

    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_add:
                    setFavorite(true);
                    break;
                case R.id.favorite_remove:
                    setFavorite(false);
                    break;
                case R.id.share:
                    startActivityForResult(new Intent(ItemDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", getShareMessage())
                            .putExtra("quickshare", true), 0);
                    break;
                default:
                    onItemClick(v);
                    break;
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
        Intent result = getResultIntent();
        if (result == null) {
            result = new Intent();
        }
        if (putBackResult(result)) {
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
            initDataRun = true;
            updateProgressBarVisibility(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return initData();
        }

        @Override
        protected void onPostExecute(Boolean found) {
            if (!initDataRun) {
                return;
            }
            updateProgressBarVisibility(false);
            if (found) {
                showData();
            } else {
                // The item was removed: the caller reloads and this screen closes.
                CancelableSnackBar.make(getView(), ItemDetailsActivity.this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
            }
        }
    }
}
