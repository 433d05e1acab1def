/*
 * Shows an event's participants in a two-page ViewPager (all and favorites), each page a
 * ParticipantsListFragment bound to the event id from the intent. A toolbar search filters only
 * the page that was showing when the search field opened. Refreshes are lazy: updateFragments
 * reloads the visible page at once and flags the others in isNeedUpdateFragments, and the page
 * listener reloads a flagged page when it is selected. A layout listener on the search edit frame
 * keeps currentSearchVisibility and currentFragmentForSearch current. After a data diff result, a
 * background availability check either leaves for another module or refreshes the pages.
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
import com.zalsano.betonvereniging.studiedag.adapters.ParticipantsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.ParticipantsListFragment;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsActivity extends BaseActivity implements ParticipantsCursorAdapter.UpdateFragmentListener {

    private final int FULL = 0;
    private final int FAVORITES = 1;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private List<String> pageTitles = new ArrayList<>();
    private int eventId;
    private String title;
    private View searchEditFrame;
    /**
     * Starts at -1, which equals no View visibility constant, so search text is ignored until the
     * layout listener has recorded a real value.
     */
    private int currentSearchVisibility = -1;
    /**
     * Page index captured when the search field became visible; updateSearch forwards queries only
     * to this page.
     */
    private int currentFragmentForSearch = 0;
    private ArrayList<BaseFragment> fragments;
    private MenuItem searchItem;
    private int countOfFragments = 2;
    /**
     * One pending-refresh flag per page, sized once from countOfFragments, so the count must match
     * the number of pages added in onCreate.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title from the intent wins; LFUtils.getTitle is only consulted when it is null or empty.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(14, dataHelper);
            }
            this.title = title;
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(this.title);
        // No page is pending a refresh right after creation.
        setIsNeedUpdateFragments(false);
        // Defaults to 0 when the extra is missing, and the availability check in
        // onPerformDiffUpdatedResult skips id 0.
        eventId = getIntent().getIntExtra("event_id", 0);
        fragments = new ArrayList<>();
        // Insertion order fixes the page indices (0 all, 1 favorites), which must line up with
        // pageTitles and isNeedUpdateFragments.
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FULL, eventId));
        fragments.add(new ParticipantsListFragment().setData(ParticipantsListFragment.Mode.FAVORITES, eventId));
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);
        // The page listener is given to the tab strip rather than the pager, so page selections
        // reach pagerListener through it.
        titles.setOnPageChangeListener(pagerListener);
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
        getMenuInflater().inflate(R.menu.participants_activity, menu);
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
        // Collapsing the search sends a null query to the page where it was opened, which goes
        // through only while currentSearchVisibility still reads VISIBLE.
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
        searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener memory of the last seen visibility; -1 makes the first layout pass
            // always count as a change.
            int oldVisibility = -1;

            @Override
            public void onGlobalLayout() {
                currentSearchVisibility = searchEditFrame.getVisibility();
                // Global layout fires on every layout pass, so only an actual change of visibility
                // is acted on.
                if (currentSearchVisibility != oldVisibility) {
                    oldVisibility = currentSearchVisibility;
                    if (currentSearchVisibility == View.VISIBLE) {
                        // Search just opened: remember which page it belongs to.
                        currentFragmentForSearch = viewPager.getCurrentItem();
                    } else {
                        // Search hidden: the progress indicator is turned off.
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
        // An update or removal result takes precedence and skips the request-code handling below.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
            return;
        }
        switch (requestCode) {
            // Favorites changed in the started screen: refresh now rather than wait for a diff
            // result.
            case 10001:
                if (resultCode == 10001) {
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        updateFragments();
                    }
                }
                break;
        }
    }

    /**
     * Casts the adapter item to ParticipantsListFragment, so the index must be a valid page of
     * this pager.
     */
    private void updateFragment(int fragment) {
        ((ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // A page flagged by updateFragments is reloaded once, the first time it is shown
            // afterwards.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // Leaving a page while searching collapses the search, which also clears that page's
            // filter through the collapse listener.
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
            // Returning false leaves submit handling to the SearchView, since filtering already
            // happens on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            // Also passes non-empty text when visibility is not VISIBLE, but updateSearch then
            // drops it.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(newText)) {
                updateSearch(newText, viewPager.getCurrentItem());
            }
            return true;
        }
    };

    private void updateSearch(String text, int selectedIndex) {
        // Example: search opened on page 1 and the pager still on page 1, so the query goes to the
        // favorites list; a call naming page 0 is ignored.
        if ((currentSearchVisibility == View.VISIBLE) && (selectedIndex == currentFragmentForSearch)) {
            ((ParticipantsListFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(selectedIndex)).updateSearch(text);
        }
    }

    private void setIsNeedUpdateFragments(boolean isNeed) {
        for (int i = 0; i < countOfFragments; i++) {
            isNeedUpdateFragments[i] = isNeed;
        }
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public void updateFragments() {
        // Flag every page, then clear the current one because it is reloaded immediately below, so
        // it is not reloaded again when reselected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread, so it takes its own ORMLite helper and releases it in
                // finally.
                SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(ParticipantsActivity.this, SQLiteDataHelper.class);
                try {
                    // null signals that the event is no longer available
                    if ((eventId != 0) && !dataHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    }
                } finally {
                    if (dataHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isEventAvailable) {
                super.onPostExecute(isEventAvailable);
                // Results are applied only while diffUpdateRun is set.
                if (diffUpdateRun) {
                    // A null result means the event is gone, so the screen hands off to another
                    // module with clear_top_flag set instead of refreshing.
                    if (isEventAvailable == null) {
                        Bundle args = new Bundle();
                        args.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ParticipantsActivity.this, "", args);
                    } else {
                        updateFragments();
                    }
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
