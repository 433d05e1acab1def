/*
 * Shows a SelectLocationFragment in the frame container, titled with the LFUtils title for module
 * 3, and opens the floor map for each location id the fragment reports back through
 * LocationSelectionListener. The database helper is held only for the title lookup and is given
 * back in a finally block, so a failing lookup still releases it. When BaseActivity delivers an
 * updated diff result, the fragment is asked to reload.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.os.Bundle;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.SelectLocationFragment;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

/**
 * The locations of the "location_ids" extra (an item's booths) with their floors; the chosen one
 * opens on the floor map.
 */
public class SelectLocationActivity extends BaseActivity implements SelectLocationFragment.LocationSelectionListener {

    /**
     * Set in onCreate and read by onPerformDiffUpdatedResult, so it is null until onCreate has
     * run.
     */
    private SelectLocationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(LFUtils.getTitle(3, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        fragment = new SelectLocationFragment();
        // Uses replace rather than add, which leaves this fragment as the only one in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    @Override
    public void onLocationSelected(int locationId) {
        ActivityUnits.openFloorMapActivity(this, locationId);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // The base class handles the result first; only then is the fragment's list refreshed.
        fragment.update();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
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
}
