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
import com.zalsano.betonvereniging.studiedag.fragments.SponsorsListFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Sponsor lists as tabs: all, and a filter tab only while tags are visible for sponsors. The list
 * fragments add the sort by title or by location to this screen's menu. Search applies only to the
 * page that was current when the search field opened.
 */
public class SponsorsActivity extends BaseActivity {
    /**
     * Page positions; FILTERS exists only while isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FILTERS = 1;

    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private FragmentPageAdapter mFragmentPageAdapter;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private SponsorsListFragment filterFragment;
    private boolean isTagsAvailable;
    private String title;

    private MenuItem searchItem;
    private View searchEditFrame;
    /**
     * Visibility of the search edit frame. -1 until the first layout pass is seen.
     */
    private int currentSearchVisibility = -1;
    private int currentFragmentForSearch = FULL;
    private int countOfFragments = 2;
    /**
     * Pages marked here are refreshed when they are next selected.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleFromIntent = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(6, dbHelper) : titleFromIntent;
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<>();
        // Pages and titles are added in step, so title i labels page i.
        fragments.add(new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FULL));
        pageTitles.add(getString(R.string.tab_all));
        if (isTagsAvailable) {
            filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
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
        getMenuInflater().inflate(R.menu.hosts_sponsors, menu);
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
        }
    }

    private void updateFragment(int position) {
        ((SponsorsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).update();
    }

    /**
     * Refreshes the current page now and the others when they are selected.
     */
    private void updateFragments() {
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void updateSearch(String query, int position) {
        // Ignored unless the search field is open and position is the page it was opened on.
        if (currentSearchVisibility == View.VISIBLE && position == currentFragmentForSearch) {
            ((SponsorsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position)).updateSearch(query);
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
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // The filter tab follows the tag visibility after a data change.
            boolean tempTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false);
            if (tempTagsAvailable != isTagsAvailable) {
                if (tempTagsAvailable) {
                    filterFragment = new SponsorsListFragment().setMode(SponsorsListFragment.Mode.FILTERS);
                    fragments.add(filterFragment);
                    pageTitles.add(getString(R.string.tab_filter));
                } else {
                    fragments.remove(filterFragment);
                    pageTitles.remove(getString(R.string.tab_filter));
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

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only the filter tab shows a subtitle.
            if (isTagsAvailable) {
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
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
