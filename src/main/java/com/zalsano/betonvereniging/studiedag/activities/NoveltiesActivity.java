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
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.NoveltyListFragment;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Novelty lists as tabs: all, favourites, visited (only when the visited functionality is enabled)
 * and a filter tab only while tags are visible for novelties. Favourites and visited state change
 * from the lists and the details screen, so a page reloads whenever it is selected. Search applies
 * only to the page that was current when the search field opened.
 */
public class NoveltiesActivity extends BaseActivity {
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private FragmentPageAdapter mFragmentPageAdapter;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    /**
     * The filter page, or null while tags are not visible. It is always the last page.
     */
    private NoveltyListFragment filterFragment;
    private boolean isTagsAvailable;
    private String title;

    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Visibility of the search edit frame. -1 until the first layout pass is seen.
     */
    private int currentSearchVisibility = -1;
    private int currentFragmentForSearch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleFromIntent = getIntent().getStringExtra("title");
        boolean isVisitedEnabled;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(13, dbHelper) : titleFromIntent;
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(13, 0, Global.currentLanguage, false);
            isVisitedEnabled = ConfigUnits.getBoolean(dbHelper, "isVisitedNoveltyFunctionalityEnabled");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        fragments = new ArrayList<>();
        // Pages and titles are added in step, so title i labels page i.
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FULL));
        pageTitles.add(getString(R.string.tab_all));
        fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FAVORITES));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isVisitedEnabled) {
            fragments.add(new NoveltyListFragment().setMode(NoveltyListFragment.Mode.VISITED));
            pageTitles.add(getString(R.string.hosts_tab_visited));
        }
        if (isTagsAvailable) {
            filterFragment = new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));
        }

        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hosts_novelties, menu);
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
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search clears the query on the page where the search was opened.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // The search field opening and closing is seen on layout passes; only changes count.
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
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if (requestCode == 10001) {
            // Opening a novelty marks it visited and may change its favourite, so the current page
            // reloads on every return from the details screen.
            updateFragment(viewPager.getCurrentItem());
        }
    }

    private void updateFragment(int position) {
        ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    private void updateSearch(String query, int position) {
        // Ignored unless the search field is open and position is the page it was opened on.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((NoveltyListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // The filter tab follows the tag visibility after a data change.
            boolean tempTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(13, 0, Global.currentLanguage, false);
            if (tempTagsAvailable != isTagsAvailable) {
                if (tempTagsAvailable) {
                    filterFragment = new NoveltyListFragment().setMode(NoveltyListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    pageTitles.add(getString(R.string.tab_filter));
                } else {
                    fragments.remove(filterFragment);
                    pageTitles.remove(getString(R.string.tab_filter));
                    filterFragment = null;
                    setSubTitle(null);
                }
                isTagsAvailable = tempTagsAvailable;
                titles.notifyDataSetChanged();
                mFragmentPageAdapter.notifyDataSetChanged();
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        updateFragment(viewPager.getCurrentItem());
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

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only the filter tab shows a subtitle.
            boolean isFilterPage = filterFragment != null && fragments.indexOf(filterFragment) == position;
            setSubTitle(isFilterPage ? filterFragment.getSubTitle() : null);
            updateFragment(position);
            // Switching pages closes an open search; the collapse clears the query where it began.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering already happens on each change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };
}
