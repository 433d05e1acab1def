/*
 * Shows the speakers of one event as swipeable pages: an all tab, a favorites tab and, only when
 * the database reports tags as visible for the event, a filter tab. onCreate reads the title and
 * event id from the intent, checks tag visibility, then builds the fragment list and title list in
 * the same order and hands both to the pager adapter and tab strip. The search action view sends
 * query text to the page that was current when the search field appeared, and collapsing it clears
 * that query. Refresh requests mark every page stale, refresh only the visible page and refresh
 * the others when they are next selected. After a diff update, a background check either leaves
 * the screen or adds or removes the filter tab.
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
import com.zalsano.betonvereniging.studiedag.adapters.SpeakersCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.SpeakersListFragment;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class SpeakersActivity extends BaseActivity implements SpeakersCursorAdapter.UpdateFragmentListener {
    /**
     * Page positions in the pager, matching the order fragments are added in onCreate; FILTERS is
     * a real page only while the filter tab exists.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    
    /**
     * Tab titles, index for index with fragments; both lists go to the adapter in onCreate and are
     * edited in place when the filter tab is added or removed.
     */
    private List<String> pageTitles = new ArrayList<String>();
    
	private PagerSlidingTabStrip titles;
    private FragmentPageAdapter mFragmentPageAdapter;
    private ArrayList<BaseFragment> fragments;
    private ViewPager viewPager;
    private MenuItem searchItem;
    private int eventId;
    private String title;
    private boolean isTagsAvailable;

    /**
     * Null when the event has no filter tab; onPageSelected reads it only while isTagsAvailable is
     * true.
     */
    private SpeakersListFragment filterFragment;
    /**
     * Mirrors the visibility of the search edit frame as seen by its layout listener; -1 until
     * that listener first runs, so search updates are ignored before then.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index captured when the search field becomes visible; updateSearch applies queries only
     * to this page.
     */
    private int currentFragmentForSearch = FULL;
    private View searchEditFrame;
    private int countOfFragments = 3;
    /**
     * Sized for three pages even when the filter tab is absent, so every position the pager can
     * report is a valid index.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        eventId = getIntent().getIntExtra("event_id", 0);
        
        // The helper is released in the finally block whether or not the queries throw.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // When the intent carries no title, it is loaded from the database instead.
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(4, dbHelper);
            }
            setTitle(title);
            // Decides whether the third page exists; read once here and checked again after each
            // diff update in onPerformDiffUpdatedResult.
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setIsNeedUpdateFragments(false);

        fragments = new ArrayList<BaseFragment>();
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FULL, eventId));
        fragments.add(new SpeakersListFragment().setData(SpeakersListFragment.Mode.FAVORITES, eventId));

        // This check and the one for pageTitles must agree, or a page would get another page's
        // title.
        if (isTagsAvailable) {
            filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId);
            fragments.add(filterFragment);
        }

        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }
        
        mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(mFragmentPageAdapter);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        // pagerListener handles lazy refreshes, the filter subtitle and closing the search on page
        // changes.
        titles.setOnPageChangeListener(pagerListener);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speakers_activity, menu);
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
        
        // Expanding is always allowed; collapsing passes a null query to the page the search was
        // opened on, and updateSearch forwards it only while the search frame is still recorded as
        // visible.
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
        // Tracks real show and hide changes of the search field: oldVisibility filters out layout
        // passes where nothing changed. Becoming visible records the current page as the search
        // target; hiding turns the progress bar off.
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
        // A diff update result or a removal result from a child screen triggers the background
        // recheck in onPerformDiffUpdatedResult.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
        // Only the paired request and result code 10001 with favorite_is_changed set leads to a
        // refresh of the pages.
        if (requestCode == 10001) {
            switch (resultCode) {
            case 10001:
                if (data.getBooleanExtra("favorite_is_changed", false)) {
                    updateFragments();
                }
                break;
            }
        }
    }
    
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView; filtering happens as text
            // changes.
            return false;
        }
        
        @Override
        public boolean onQueryTextChange(String newText) {
            // Runs while the field is open or the text is non-empty, using the current page.
            // Example: search opened on page 0 and the pager now on page 1 gives updateSearch
            // index 1, which differs from currentFragmentForSearch 0, so the query is dropped.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };
    
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageSelected(int position) {
            if (isTagsAvailable) {
                // The filter page shows its fragment's subtitle; any other page clears it.
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
            }
            // Lazy refresh: a page marked stale by updateFragments is refreshed once, when it is
            // first selected afterwards.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            
            // additional hide opened search toolbar for different page
            if (currentSearchVisibility == View.VISIBLE) {
                // Collapsing fires onMenuItemActionCollapse, which clears the query on the page
                // the search was opened on.
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    };
    
    private void updateFragment(int index) {
        ((SpeakersListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(index)).update();
    }
    
    private void updateSearch(String query, int index) {
        // Both conditions must hold: the search field is visible and the target page is the one
        // search was opened on.
        if (currentSearchVisibility == View.VISIBLE && index == currentFragmentForSearch) {
            ((SpeakersListFragment)((FragmentPageAdapter)viewPager.getAdapter()).getItem(index)).updateSearch(query);
        }
    }
    
    private void setIsNeedUpdateFragments(boolean isNeed) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeed;
        }
    }
 
    @Override
    public void updateFragments() {
        setIsNeedUpdateFragments(true);
        // Marks every page stale, then clears the current page's flag and refreshes it directly so
        // it is not refreshed twice. Example: on page 1, flags become true, false, true and page 1
        // updates now.
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }
    
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(SpeakersActivity.this, SQLiteDataHelper.class);
                try {
                    // Null means the event is no longer available; an eventId of 0 skips that
                    // check and only reads tag visibility.
                    if (eventId != 0 && !dbHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    } else {
                        return dbHelper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false);
                    }
                } finally {
                    if (dbHelper != null) {
                        SpeakersActivity.this.releaseHelperInternal();
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // diffUpdateRun is set before the background step. If it is false by the time this
                // runs, the result is dropped.
                if (diffUpdateRun) {
                    if (result == null) {
                        // this event is not available, return to listing
                        Bundle data = new Bundle();
                        data.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, SpeakersActivity.this, "", data);
                    } else {
                        // The tab set changes only when tag visibility changed. Adding appends the
                        // filter page at the end, so it lands at position 2, matching FILTERS.
                        if (result != isTagsAvailable) {
                            if (result) {
                                filterFragment = null;
                                filterFragment = new SpeakersListFragment().setData(SpeakersListFragment.Mode.FILTERS, eventId);
                                fragments.add(filterFragment);
                                pageTitles.add(getString(R.string.tab_filter));
                            } else {
                                fragments.remove(filterFragment);
                                // Removes the first title equal to the filter tab string, which is
                                // the third one since the other two titles come from different
                                // resources.
                                pageTitles.remove(getString(R.string.tab_filter));
                                setSubTitle(null);
                            }
                            isTagsAvailable = result;
                            // Both the tab strip and the adapter are told the lists changed so
                            // tabs and pages stay in step.
                            titles.notifyDataSetChanged();
                            mFragmentPageAdapter.notifyDataSetChanged();
                        }
                        // Runs whether or not the tab set changed, so the visible page always
                        // reloads after a diff update.
                        updateFragments();
                    }
                }
            }
        }.execute();
    }
}
