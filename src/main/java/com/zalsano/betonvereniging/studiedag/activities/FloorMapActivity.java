package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.FloorMapFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.ArrayList;

/**
 * The floor map with the locations of the "booths" extra marked, opened on the floor of the
 * first one. A tap on a location lists what is there; the menu's tag filter keeps the locations
 * whose items carry the chosen tags.
 */
public class FloorMapActivity extends BaseActivity {

    private FloorMapFragment fragment;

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
        showBooths(getIntent());
    }

    /**
     * The activity is started with CLEAR_TOP, so a running map is asked again with new booths.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showBooths(intent);
    }

    @SuppressWarnings("unchecked")
    private void showBooths(Intent intent) {
        ArrayList<Integer> booths = (ArrayList<Integer>) intent.getSerializableExtra("booths");
        fragment = new FloorMapFragment().setData(false, true).setBooths(booths);
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
    }

    /**
     * The tag filter, when the items on the map carry tags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Global.USE_FILTER_FUNCTIONALITY_IN_FLOORS && fragment.hasTags()) {
            getMenuInflater().inflate(R.menu.filter_activity, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search_tags) {
            fragment.showTagsFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        fragment.onPerformDiffUpdatedResult();
        // The items' tags may have changed.
        supportInvalidateOptionsMenu();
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
