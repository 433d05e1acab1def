/*
 * Reads the goal id and an optional title from the starting intent, then builds the screen from
 * the database in setData. The same rebuild runs again when a diff update succeeds or a child
 * screen reports a change or removal. Each database access takes its own helper and releases it in
 * a finally block.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

/**
 * Another user's bucket list goal, by the "id" extra, read only: image, title, description,
 * progress, priority, due date and the date it was achieved. The user's own goals open in
 * BucketDetailsActivity, where they can be edited.
 */
public class BucketOtherDetailsActivity extends BaseActivity {

    /**
     * Stays -1 when the intent carries no "id" extra.
     */
    private int id;
    private ViewGroup itemsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", -1);
        String title = getIntent().getStringExtra("title");
        // Each getHelperInternal call is paired with exactly one releaseHelperInternal in the
        // finally block, so the helper count stays balanced even if the title lookup throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(65, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);
        // This lookup only works after super.onCreate, which inflates activities_details into the
        // content frame.
        itemsContainer = (ViewGroup) findViewById(R.id.details_items);
        setData();
    }

    private void setData() {
        // Clearing the container first keeps repeated calls after updates from stacking duplicate
        // rows.
        itemsContainer.removeAllViews();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            BucketModel item = dbHelper.getBucketsDAO().queryForId(id);
            // A missing row sends the removed result back, so the caller reloads without this
            // goal.
            if (item == null) {
                // The goal was removed: the caller reloads and this screen closes.
                CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
                return;
            }
            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            // One time zone is used for both the due date and the achieved date.
            String timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");

            setDetailsHeader(item.getTitle(), getString(R.string.activities_bucket_status, item.getStatus()), item.getImageId());
            showDetailsDescription(item.getDescription(), interactiveColor);

            // A priority of 0 or less adds no row.
            if (item.getPriority() > 0) {
                addDetailsItem(itemsContainer, getString(R.string.activities_bucket_priority, item.getPriority()), -1,
                        R.drawable.favorite, null, interactiveColor);
            }
            if (item.getDueDate() != null) {
                addDetailsItem(itemsContainer, getString(R.string.activities_bucket_due,
                        DateUtils.getBucketWithTimeZone(timeZone).format(item.getDueDate())), -1, R.drawable.date, null, interactiveColor);
            }
            // A stored achieved date is shown only while the goal is marked completed.
            if (item.isCompleted() && item.getAchievedDate() != null) {
                addDetailsItem(itemsContainer, getString(R.string.activities_bucket_achieved,
                        DateUtils.getBucketWithTimeZone(timeZone).format(item.getAchievedDate())), -1, R.drawable.date, null, interactiveColor);
            }
        } finally {
            // This also runs on the early return for a missing goal.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either result from a child screen triggers the same reload as a diff update.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        // Super runs first so the scroll view is looked up again and diffUpdateRun is set before
        // the rows are rebuilt.
        super.onPerformDiffUpdatedResult();
        setData();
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
        // Returning 0 keeps the action bar opaque, which fits this screen not hiding it.
        return 0;
    }
}
