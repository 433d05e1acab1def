/*
 * Shows an event's news in a swipeable tab pager with "all" and "favorites" lists, plus a filter
 * list only while tags are visible for the event. The title comes from the intent or, when empty,
 * from the database. Text typed into the action-bar SearchView goes only to the page that was
 * current when the search field appeared. After returned results or a diff update, the current
 * page refreshes at once and the others are flagged in isNeedUpdateFragments, so each refreshes
 * when it is next selected. A diff update can also add or remove the filter tab.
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
import com.zalsano.betonvereniging.studiedag.adapters.NewsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.NewsListFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity implements NewsCursorAdapter.UpdateFragmentListener {
    private String title;
    private ArrayList<BaseFragment> fragments;

    private MenuItem searchItem;
    private View searchEditFrame;

    private boolean isTagsAvailable;
    private NewsListFragment filterFragment;

    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private int eventId;
    private FragmentPageAdapter adapter;

    /**
     * Page indexes into the pager; FILTERS is valid only while the filter tab exists, since that
     * tab is always appended last.
     */
    private final int FULL = 0, FAVORITES = 1, FILTERS = 2;
    private List<String> pageTitles = new ArrayList<String>();

    /**
     * Last seen visibility of the search edit frame. It starts at -1, which never equals
     * View.VISIBLE, so no search is forwarded before the first layout pass.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index recorded when the search field became visible; updateSearch forwards text only to
     * this page.
     */
    private int currentFragmentForSearch = 0;
    private int countOfFragments = 3;
    /**
     * One "refresh when selected" flag per page. There are always three slots, even when the
     * filter tab is absent.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];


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
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local shadows the field. A missing or empty extra falls back to the database title.
        String title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra("event_id", 0);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(5, dbHelper);
            }
            this.title = title;
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);
        // Uses the same arguments as onPerformDiffUpdatedResult, so both checks agree on whether
        // the filter tab belongs.
        isTagsAvailable = getHelper().getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false);

        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<BaseFragment>();
        pageTitles.add(getString(R.string.tab_all));
        fragments.add(new NewsListFragment().setData(NewsListFragment.Mode.FULL, eventId));
        pageTitles.add(getString(R.string.tab_favorites));
        fragments.add(new NewsListFragment().setData(NewsListFragment.Mode.FAVORITE, eventId));
        // Added after the other two tabs so its position equals FILTERS (2), which pagerListener
        // and onPerformDiffUpdatedResult rely on.
        if (isTagsAvailable) {
            filterFragment = new NewsListFragment().setData(NewsListFragment.Mode.FILTERS, eventId);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));
        }

        // onPerformDiffUpdatedResult later edits these same list objects and then calls
        // adapter.notifyDataSetChanged().
        adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        // Page changes reach pagerListener through the tab strip rather than through the pager.
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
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
                // Collapsing sends null to the page recorded when search opened, so the page check
                // in updateSearch passes.
                updateSearch(null, currentFragmentForSearch);
                return true;
            }
        });
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // Watches layout passes to notice when the search edit frame opens or closes.
        // oldVisibility starts at -1, so the first pass always counts as a change.
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        // Opening search records the page it applies to; closing it hides the
                        // progress bar.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        updateProgressBarVisibility(false);
                    }
                }
            }
        };
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView; filtering happens as the text
            // changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Forwards text while the field is visible, or whenever the text is non-empty.
            // updateSearch still requires visibility and a matching page.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated or removed result is also passed on as this activity's own result. Request
        // 10001 returning 10001 refreshes only when the favorite flag is set.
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
            }
        }
    }

    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        // The current page refreshes now, so its flag is cleared. Example: on page 1 the flags
        // become [true, false, true] and page 1 updates.
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    /**
     * Assumes every page in the adapter is a NewsListFragment.
     */
    private void updateFragment(int fragment) {
        ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    private void updateSearch(String text, int fragment) {
        // 0 is View.VISIBLE. Text aimed at any page other than the recorded one is dropped.
        if (0 == currentSearchVisibility && fragment == currentFragmentForSearch) {
            ((NewsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).updateSearch(text);
        }
    }

    private void setIsNeedUpdateFragments(boolean value) {
        // Sets all three slots, whether or not the filter tab exists.
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = value;
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Rechecks tag visibility after the diff update. A change appends or removes the
            // filter tab.
            boolean tempTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false);
            if (tempTagsAvailable != isTagsAvailable) {
                if (tempTagsAvailable) {
                    filterFragment = null;
                    filterFragment = new NewsListFragment().setData(NewsListFragment.Mode.FILTERS, eventId);
                    fragments.add(filterFragment);
                    pageTitles.add(getString(R.string.tab_filter));
                } else {
                    // If the filter page is showing, the pager jumps to favorites without
                    // animation before that page is removed.
                    if (viewPager.getCurrentItem() == FILTERS) {
                        viewPager.setCurrentItem(FAVORITES, false);
                    }
                    fragments.remove(filterFragment);
                    // Removes the title by string equality, matching the title that was appended.
                    pageTitles.remove(getString(R.string.tab_filter));
                }
                isTagsAvailable = tempTagsAvailable;
                // Both the tab strip and the adapter are notified, so the tabs and pages match the
                // edited lists.
                titles.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // Runs whether or not the tabs changed, flagging every page and refreshing the current
        // one.
        updateFragments();
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (isTagsAvailable) {
                // The subtitle is managed only while the filter tab exists. The filter page shows
                // its own subtitle, and other pages clear it.
                setSubTitle((position == FILTERS) ? filterFragment.getSubTitle() : null);
            }
            // A page flagged by updateFragments refreshes once, on its first selection.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Changing page closes search. The collapse callback then clears the search on the
            // page where it was opened.
            if (currentSearchVisibility == View.VISIBLE) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
