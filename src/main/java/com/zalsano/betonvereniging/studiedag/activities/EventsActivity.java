/*
 * Shows events in a pager of list fragments: all, favorites and past always, plus a filter tab
 * only when tags are visible. The same screen opens a details screen after a private-event login.
 * onCreate reads titles and flags through the database helper, builds fragments and titles in
 * matching order, then wires the tab strip, the pager listener and the login button. Refreshing is
 * lazy: updateFragments marks every tab stale and refreshes only the visible one, and
 * pagerListener refreshes a stale tab when it is selected. The menu and pagerListener both keep
 * the tag-search item visible only on the filter tab.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.EventsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.NetworkingMessagesPagesAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.EventsListFragment;
import com.zalsano.betonvereniging.studiedag.tasks.GetNotificationsTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.PrivateEventLoginDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SelectTagsDialog;

import java.util.ArrayList;
import java.util.List;

public class EventsActivity extends BaseActivity implements EventsCursorAdapter.UpdateFragmentListener {
    /**
     * Tab positions in the order onCreate adds the fragments; FILTERS (3) exists only when
     * isTagsAvailable is true.
     */
    private final int FULL = 0;
    private final int FAVORITES = 1;
    private final int PAST = 2;
    private final int FILTERS = 3;

    private PagerSlidingTabStrip titles;
    private ViewPager viewPager;
    private NetworkingMessagesPagesAdapter adapter;
    private ArrayList<BaseFragment> fragments;
    private List<String> pageTitles = new ArrayList<>();
    private MenuItem filterItem;
    private EventsListFragment filterFragment;
    private String filterTitle;
    private boolean isTagsAvailable;
    private int countOfFragments = 4;
    /**
     * Sized for the largest tab count, four, so indexing by any pager position stays in range even
     * when the filter tab is absent.
     */
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];
    private String title;
    private int currentUserId;
    private Button logIn;
    /**
     * When true, the login row stays hidden on every tab; otherwise onPageSelected shows it only
     * on the FULL tab.
     */
    private boolean loginHidden;

    @Override
    public int getContentViewId() {
        return R.layout.events_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleFromIntent = getIntent().getStringExtra("title");
        // Every database read happens here, before the views are built, and the helper is released
        // in finally so a failing lookup still frees it.
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            currentUserId = NetworkingUtils.getCurrentUserId();
            // A missing or empty title extra falls back to the stored title looked up with 27.
            title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(27, dbHelper) : titleFromIntent;
            setTitle(title);
            filterTitle = dbHelper.getLooknFeelDAO().queryForId(103).getTitle();
            // Tags count as available if either queried id has visible tags; this decides whether
            // the filter tab and the tag-search menu item exist.
            isTagsAvailable = dbHelper.getPreparedQueries().tagsIsVisible(27, -2, Global.currentLanguage, false)
                    || dbHelper.getPreparedQueries().tagsIsVisible(1003, -2, Global.currentLanguage, false);
            loginHidden = ConfigUnits.getBoolean(dbHelper, "eventsLoginHidden");
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }

        // Flags start cleared; onResume then calls updateFragments, which marks every tab stale
        // except the visible one.
        setIsNeedUpdateFragments(false);
        fragments = new ArrayList<>();
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FULL));
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.FAVORITES));
        fragments.add(new EventsListFragment().setData(EventsListFragment.Mode.PAST));
        pageTitles.add(getString(R.string.title_events));
        pageTitles.add(getString(R.string.tab_events_favorite));
        pageTitles.add(getString(R.string.tab_events_past));
        // The filter fragment is also kept in filterFragment so selectTagsListener and the
        // subtitle logic can reach it directly.
        if (isTagsAvailable) {
            filterFragment = new EventsListFragment().setData(EventsListFragment.Mode.FILTERS);
            fragments.add(filterFragment);
            pageTitles.add(getString(R.string.tab_filter));

        }
        adapter = new NetworkingMessagesPagesAdapter(getSupportFragmentManager(), fragments, pageTitles);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, 0);
        titles.setViewPager(viewPager);
        titles.setOnPageChangeListener(pagerListener);

        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        findViewById(R.id.log_in_icon).setOnClickListener(onClickListener);
        // Hides the button's parent, so the whole login row disappears, not just the button.
        if (loginHidden) ((View) logIn.getParent()).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, including when a child activity closes.
        updateFragments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results marked as updated or removed trigger a refresh; any other result is
        // ignored.
        if (isResultUpdated(data) || isResultRemoved(data)) onPerformDiffUpdatedResult();
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.events_activity, menu);
        filterItem = menu.findItem(R.id.action_search_tags);
        // The menu may be created after the pager has moved, so visibility is computed from the
        // current page here and recomputed in onPageSelected.
        filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == FILTERS);
        filterItem.setTitle(filterTitle);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_search_tags: {
                // The dialog reports back through selectTagsListener, whose selected callback
                // refreshes only the filter fragment.
                new SelectTagsDialog(this, R.style.SelectTagsDialog, 27, selectTagsListener, -2, false);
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
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public void updateFragments() {
        // Example: on tab 1, all four flags become true, flag 1 is cleared and tab 1 refreshes
        // now; tabs 0, 2 and 3 refresh when next selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
        for (int i = 0; i < countOfFragments; i++)
            isNeedUpdateFragments[i] = isNeedUpdate;
    }

    private void hideKeyBoard() {
        // Sets the window's soft input mode so the keyboard stays hidden after the login dialog
        // confirms or cancels.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Looks the fragment up through the adapter by pager position, so the position must be a valid
     * index into fragments.
     */
    private void updateFragment(int fragment) {
        ((EventsListFragment) ((NetworkingMessagesPagesAdapter) viewPager.getAdapter()).getItem(fragment)).update();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.log_in: {
                    // The button and its icon open the same login dialog.
                    new PrivateEventLoginDialog(EventsActivity.this, R.style.PrivateEventLoginDialog, privateEventLoginListener, null, false);
                    break;
                }
                case R.id.log_in_icon: {
                    new PrivateEventLoginDialog(EventsActivity.this, R.style.PrivateEventLoginDialog, privateEventLoginListener, null, false);
                    break;
                }
            }
        }
    };

    private PrivateEventLoginDialog.Listener privateEventLoginListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void login(final int eventId, final String password) {
            // Runs a GetNotificationsTask with the entered password behind a non-cancelable
            // progress dialog. When currentUserId is not -1, it then runs a second task with its
            // third flag true. Only after that does it open EventDetailsActivity for eventId with
            // request code 10001.
            hideKeyBoard();
            final CustomProgressDialog dialog = new CustomProgressDialog(EventsActivity.this);
            dialog.setCancelable(false);
            new GetNotificationsTask(EventsActivity.this, false, false, password) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // isDestroyed exists only from API 17, so on API 16 and lower only isFinishing
                    // guards against starting work on a closed activity.
                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || !isDestroyed()) && !isFinishing()) {
                        if (currentUserId != -1) {
                            new GetNotificationsTask(EventsActivity.this, false, true, password) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || !isDestroyed()) && !isFinishing()) {
                                        dialog.dismiss();
                                        // Forwards this screen's own title extra, not the resolved
                                        // title field, along with the event id.
                                        startActivityForResult(new Intent(EventsActivity.this, EventDetailsActivity.class)
                                                .putExtra("title", getIntent().getStringExtra("title"))
                                                .putExtra("event_id", eventId), 10001);
                                    }
                                }
                            }.execute();
                        } else {
                            // With currentUserId equal to -1 the second task is skipped and the
                            // details screen opens straight after the first.
                            dialog.dismiss();
                            startActivityForResult(new Intent(EventsActivity.this, EventDetailsActivity.class)
                                    .putExtra("title", getIntent().getStringExtra("title"))
                                    .putExtra("event_id", eventId), 10001);
                        }
                    }
                }
            }.execute();
        }

        @Override
        public void cancel() {
            hideKeyBoard();
        }
    };

    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Skipped entirely when loginHidden is set, so the row stays hidden on every tab.
            if (!loginHidden)
                ((View) logIn.getParent()).setVisibility(position == FULL ? View.VISIBLE : View.GONE);
            // Lazy refresh: a tab marked stale by updateFragments reloads once, on its first
            // selection.
            if (isNeedUpdateFragments[position]) {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
            // filterItem is null until onCreateOptionsMenu has run.
            if (filterItem != null) {
                filterItem.setVisible(isTagsAvailable && viewPager.getCurrentItem() == FILTERS);
            }
            // The filter tab shows the filter fragment's subtitle and other tabs clear it; this
            // runs only when the filter tab exists, since filterFragment is null otherwise.
            if (isTagsAvailable)
                setSubTitle(position == FILTERS ? filterFragment.getSubTitle() : null);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private SelectTagsDialog.SelectListener selectTagsListener = new SelectTagsDialog.SelectListener() {
        @Override
        public void selected() {
            // filterFragment is null when tags are unavailable.
            if (filterFragment != null) filterFragment.update();
        }

        @Override
        public void cancel() {

        }
    };
}
