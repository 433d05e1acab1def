/*
 * Shows two lists of teams, all and favorites, in swipeable tabs, with an action-bar search that
 * filters only the tab that was current when the search opened. When other screens report changed
 * data, the visible tab reloads at once and the other tab is flagged, so it reloads once when the
 * user swipes to it. The search box's visibility is tracked by a layout listener, and that tracked
 * value decides whether queries and tab switches touch the search. The title comes from the
 * launching intent, or from the database helper when the intent has none.
 */
package com.zalsano.betonvereniging.studiedag.activities;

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
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TeamsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.TeamsListFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class TeamsActivity extends BaseActivity implements TeamsCursorAdapter.UpdateFragmentListener {
    private final int FULL = 0;
    private final int FAVORITES = 1;

    private MenuItem searchItem;
    private View searchEditFrame;

    private ViewPager viewPager;
    private PagerSlidingTabStrip titles;
    private FragmentPageAdapter adapter;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private String title;

    /**
     * Starts at -1, which matches no View visibility constant, so search counts as closed until
     * the search frame's first layout pass.
     */
    private int currentSearchVisibility = -1;
    /**
     * Pager position that was current when the search frame became visible; search text goes only
     * to this tab.
     */
    private int currentFragmentForSearch = 0;
    private int countOfFragments = 2;
    /**
     * One reload flag per pager position; countOfFragments has to equal the number of fragments
     * added in onCreate.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // A non-empty query also passes this check while the field is hidden, but updateSearch
            // checks visibility again and does nothing then.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(query)) {
                // If the pager position differs from currentFragmentForSearch, updateSearch
                // ignores the query.
                updateSearch(query, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageSelected(int position) {
            // The flag is cleared before the reload, so one data change causes one reload per tab.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }

            // Leaving a tab with search open collapses it, and the collapse callback clears the
            // filter on the tab where search began.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without a title, or with an empty one, falls back to LFUtils.getTitle; the
        // finally block releases the helper even if that lookup throws.
        title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(76, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setTitle(title);
        // Both tabs load fresh here, so no deferred reloads are pending.
        setIsNeedUpdateFragments(false);

        // The order of the adds fixes pager positions (0 is all, 1 is favorites), and pageTitles
        // must stay in step with fragments.
        fragments = new ArrayList<>();
        pageTitles.add(getString(R.string.tab_all));
        fragments.add(new TeamsListFragment().setData(TeamsListFragment.Mode.FULL));
        pageTitles.add(getString(R.string.tab_favorites));
        fragments.add(new TeamsListFragment().setData(TeamsListFragment.Mode.FAVORITE));
        adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView).setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                .setCloseBtnImageResource(R.drawable.cancel_action_bar)
                .setSearchHintDrawable(R.drawable.search_action_bar);
        searchView.setOnQueryTextListener(onQueryTextListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Passes null for the tab where search began, and it has effect only while the
                // tracked visibility still reads VISIBLE.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });

        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Fires on every layout pass; oldVisibility skips passes where visibility did not change,
        // so the search tab is recorded once per opening.
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An updated or removed result also calls setResultUpdated, then refreshes the tabs.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            setResultUpdated();
            updateFragments();
        } else if (requestCode == 10001) {
            switch (resultCode) {
                case 10001:
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        updateFragments();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        // Example: on tab 0 the flags become [false, true], tab 0 reloads now, and tab 1 reloads
        // once when selected.
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateFragment(int position) {
        // The cast relies on every page being a TeamsListFragment, as built in onCreate.
        TeamsListFragment fragment = (TeamsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
        fragment.update();
    }

    private void updateSearch(String searchText, int position) {
        // Ignores text while search is hidden or when position is not the tab where search began.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            TeamsListFragment fragment = (TeamsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
            fragment.updateSearch(searchText);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // A diff-updated result refreshes the tabs the same way as activity results.
        updateFragments();
    }
}
