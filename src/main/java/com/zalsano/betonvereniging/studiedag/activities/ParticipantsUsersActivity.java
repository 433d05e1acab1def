/*
 * Lists networking users limited to the ID set passed under ARG_IDS, in a ViewPager with all and
 * favorites pages and a third filters page only when tags exist for those users. onCreate clears
 * both kinds of saved user filters, resolves the title and checks tag availability before building
 * the pages, so the page count and filterFragment depend on that check. Refresh is lazy:
 * updateFragments reloads the visible page and flags the others, and the page listener reloads a
 * flagged page when it is shown. Each onStart calls updateFragments, so returning to the screen
 * refreshes the visible page.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.NetworkingUsersCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.NetworkingUsersFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ParticipantsUsersActivity extends BaseActivity implements NetworkingUsersCursorAdapter.UpdateFragmentListener {

    public static final String ARG_IDS = "ids";
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int FILTERS = 2;
    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private List<String> pageTitles = new ArrayList<>();
    /**
     * Replaced in onCreate by the intent extra, so it is null when ARG_IDS was not supplied.
     */
    private HashSet usersIDs = new HashSet<>();
    private String title;
    private ArrayList<BaseFragment> fragments;
    /**
     * Stays null without tags; the page listener touches it only when isTagsAvailable is true.
     */
    private NetworkingUsersFragment filterFragment;
    private boolean isTagsAvailable;
    private int countOfFragments = 3;
    /**
     * Three slots even when only two pages exist; the third is then set and cleared but never
     * acted on.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (isTagsAvailable) {
                // The subtitle comes from the filter fragment on the filters page and is cleared
                // on the others.
                setSubTitle((position == FILTERS) ? filterFragment.getSubTitle() : null);
                if (position == FILTERS) {
                    SQLiteDataHelper dataHelper = getHelperInternal(ParticipantsUsersActivity.this);
                    try {
                        // If this tag query returns nothing on reaching the filters page, tag
                        // selection is opened through filterFragment.selectTags.
                        HashSet tags = dataHelper.getPreparedQueries().tagsByActionType(62, null, null, 0, Global.currentLanguage, true, false, false);
                        if (tags.isEmpty()) {
                            filterFragment.selectTags();
                        }
                    } finally {
                        if (dataHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            }
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the tag query below, which receives this set.
        usersIDs = (HashSet) getIntent().getSerializableExtra(ARG_IDS);
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            // Both variants of saved user filters are deleted on every create, so each visit
            // starts without saved filters.
            dataHelper.getPreparedQueries().deleteSavedUserFilters(false);
            dataHelper.getPreparedQueries().deleteSavedUserFilters(true);
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(62, dataHelper);
            }
            this.title = title;
            setTitle(this.title);
            // Any tag for these users enables the third page; zero tags leaves two pages.
            isTagsAvailable = dataHelper.getPreparedQueries().tagsByActionType(62, usersIDs, null, 0, Global.currentLanguage, false, false, false).size() != 0;
            setIsNeedUpdateFragments(false);
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        fragments = new ArrayList<>();
        fragments.add(new NetworkingUsersFragment().setData(NetworkingUsersFragment.Mode.FULL, false, usersIDs));
        fragments.add(new NetworkingUsersFragment().setData(NetworkingUsersFragment.Mode.FAVORITES, false, usersIDs));
        if (isTagsAvailable) {
            filterFragment = new NetworkingUsersFragment().setData(NetworkingUsersFragment.Mode.FILTERS, false, usersIDs);
            fragments.add(filterFragment);
        }
        pageTitles.add(getString(R.string.tab_all));
        pageTitles.add(getString(R.string.tab_favorites));
        if (isTagsAvailable) {
            pageTitles.add(getString(R.string.tab_filter));
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        // 0 is passed where the event id goes, since this screen is not tied to an event.
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on first start and on each return, reloading the visible page and flagging the
        // rest.
        updateFragments();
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
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
            return;
        }
        switch (requestCode) {
            case 10001:
                if (resultCode == 10001) {
                    if (data.getBooleanExtra("favorite_is_changed", false)) {
                        updateFragments();
                    }
                }
                break;
            // A successful 1007 result reloads only the first page directly, without touching the
            // flags.
            case 1007:
                if (resultCode == RESULT_OK) {
                    updateFragment(0);
                }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Every diff result leads to a full lazy refresh; no availability check is made here.
        updateFragments();
    }

    private void updateFragment(int fragment) {
        ((NetworkingUsersFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(fragment)).update();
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
        // Flag all pages, then clear and reload the current one so it is not reloaded a second
        // time when reselected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }
}
