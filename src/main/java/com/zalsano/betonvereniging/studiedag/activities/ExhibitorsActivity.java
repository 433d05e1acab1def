/*
 * Shows one event's exhibitors in a pager of list fragments: all and favorites always, then a
 * filter tab when tags are visible and a nearby tab when Bluetooth exists and the config flag is
 * on. Because optional tabs shift, code aimed at the nearby tab uses NEARBY (3) with tags and
 * FILTERS (2) without. An action-bar SearchView sends queries only to the tab where search was
 * opened, tracked by a layout listener on its edit frame. Refreshing is lazy as in updateFragments
 * and onPageSelected, and onPerformDiffUpdatedResult can add or remove the filter tab at runtime.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.ExhibitorsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.ExhibitorListFragment;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorsActivity extends BaseActivity implements ExhibitorsCursorAdapter.UpdateFragmentListener {
    private int eventId;
    /**
     * Positions assume the filter tab is present; without it the nearby tab sits at index 2, which
     * is why nearby checks compare against isTagsAvailable ? NEARBY : FILTERS.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private final int NEARBY = 3;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private FragmentPageAdapter mFragmentPageAdapter;
    private ArrayList<BaseFragment> fragments;
    private View searchEditFrame;
    private String title;
    private List<String> pageTitles = new ArrayList<>();
    private ExhibitorListFragment filterFragment;
    private boolean isTagsAvailable;
    private boolean isNearByAvailable;
    /**
     * Stays -1 until the layout listener first reads the edit frame's visibility; compared with
     * View.VISIBLE to decide whether a search is active.
     */
    private int currentSearchVisibility = -1;
    /**
     * Pager position recorded when the search field becomes visible; updateSearch applies queries
     * only to this tab.
     */
    private int currentFragmentForSearch = 0;
    private MenuItem searchItem;
    private int countOfFragments = 4;
    /**
     * Sized for the maximum of four tabs, so any pager position is a valid index even when
     * optional tabs are missing.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleFromIntent = getIntent().getStringExtra("title");
        // Defaults to 0 when absent; passed to every fragment, the tag query and the tab styling.
        eventId = getIntent().getIntExtra("event_id", 0);
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(2, dbHelper) : titleFromIntent;
            setTitle(title);
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false);
            // The nearby tab needs a Bluetooth adapter on the device, since getDefaultAdapter
            // returns null without one, and the config flag.
            isNearByAvailable = BluetoothAdapter.getDefaultAdapter() != null && ConfigUnits.getBoolean(dbHelper, "isExhibitorsNearByTabEnabled");
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }

        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<>();
        fragments.add(new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FULL, eventId));
        fragments.add(new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FAVORITES, eventId));
        if (isTagsAvailable) {
            filterFragment = new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FILTERS, eventId);
            fragments.add(filterFragment);
        }
        if (isNearByAvailable) {
            fragments.add(new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.NEARBY, eventId));
        }
        // Titles are added under the same conditions and in the same order as the fragments, so
        // each title lines up with its page.
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }
        if (isNearByAvailable) {
            pageTitles.add(getString(R.string.tab_in_range));
        }

        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exhibitors_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);
        // Collapsing the search view sends a null query to the tab it was opened on, clearing the
        // search there; returning true lets both expand and collapse proceed.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Reads the edit frame's visibility on every layout pass and acts only when it changes.
        // oldVisibility starts at -1, so the first pass always counts as a change.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;
            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        // Opening remembers the current tab as the search target; closing hides
                        // the progress bar.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_update_near_by: {
                // Example: with tags the nearby tab is 3, without tags it is 2. The refresh runs
                // only on that tab and passes true, while onPageSelected passes false.
                if (isNearByAvailable && viewPager.getCurrentItem() == (isTagsAvailable ? NEARBY : FILTERS))
                    ((ExhibitorListFragment)((FragmentPageAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).getInBeaconTags(true);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updated or removed results take the diff path and return, so the favorite check below is
        // skipped for them.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
            return;
        }
        switch (requestCode) {
            case 10001: {
                // Tabs refresh only when both codes equal 10001 and the returned intent reports a
                // changed favorite.
                if (resultCode == 10001 && data != null) {
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        updateFragments();
                    }
                }
                break;
            }
        }
    }

    /**
     * Looks the fragment up through the adapter by pager position, so the position must be a valid
     * index into fragments.
     */
    private void updateFragment(int fragment) {
        ((ExhibitorListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    @Override
    public void updateFragments() {
        // Example: on tab 0, every flag becomes true, flag 0 is cleared and tab 0 reloads now;
        // other tabs reload on their next selection.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateSearch(String query, int position) {
        // Ignores queries while the search field is hidden or when the position is not the tab the
        // search began on.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((ExhibitorListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Re-queries tag visibility and rebuilds the tab list only when it has flipped; the helper
        // is released before updateFragments runs.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            boolean tempTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false);
            if (tempTagsAvailable != isTagsAvailable) {
                // Newly visible tags insert a fresh filter fragment at index 2, which moves an
                // existing nearby tab from 2 to 3.
                if (tempTagsAvailable) {
                    filterFragment = null;
                    filterFragment = new ExhibitorListFragment().setMode(ExhibitorListFragment.Mode.FILTERS, eventId);
                    // Inserted at the filter position in both lists, keeping pages and titles the same length.
                    fragments.add(FILTERS, filterFragment);
                    pageTitles.add(FILTERS, getString(R.string.tab_filter));
                } else {
                    // Otherwise the filter fragment and its title are removed and the subtitle it
                    // supplied is cleared.
                    fragments.remove(filterFragment);
                    pageTitles.remove(getString(R.string.tab_filter));
                    setSubTitle(null);
                }
                isTagsAvailable = tempTagsAvailable;
                // Both the tab strip and the pager adapter are notified so tab labels and pages
                // reflect the new count.
                titles.notifyDataSetChanged();
                mFragmentPageAdapter.notifyDataSetChanged();
            }
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
        // Runs whether or not the tab set changed, marking every tab stale and refreshing the
        // visible one.
        updateFragments();
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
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

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = isNeedUpdate;
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Shows the filter fragment's subtitle on the filter tab and clears it elsewhere; it
            // is only reached when filterFragment exists.
            if (isTagsAvailable)
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            // Lazy refresh: a tab marked stale by updateFragments reloads once, on its first
            // selection.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Leaving a tab closes any open search. The collapse listener then clears the query on
            // the tab it began on, since currentFragmentForSearch still holds that tab.
            if (currentSearchVisibility == View.VISIBLE) MenuItemCompat.collapseActionView(searchItem);
            // Selecting the nearby tab loads its beacon data with false; the menu action passes
            // true instead.
            if (isNearByAvailable && position == (isTagsAvailable ? NEARBY : FILTERS))
                ((ExhibitorListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).getInBeaconTags(false);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit to the SearchView's default handling; results already
            // follow each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Forwards text while the field is shown, or any non-empty text; updateSearch still
            // drops it unless the field is visible on the search tab.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s))
                updateSearch(s, viewPager.getCurrentItem());
            return true;
        }
    };
}
