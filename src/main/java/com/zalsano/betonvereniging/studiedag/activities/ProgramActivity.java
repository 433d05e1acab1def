/*
 * Shows an event program as a row of tabs: the full schedule, an optional tag filter, favorites
 * and, when there is no event id, sessions. A search fragment is shown over the tabs while the
 * search action view is open. onCreate builds the tinted tab icons and the day fragments, then
 * adds the tabs and a hidden search fragment. Tab listeners can send the user elsewhere first: to
 * tag selection when no tags are chosen, or to an external login when the favorites module is not
 * public. Results from details screens, search changes and diff updates all lead to reload calls
 * on the same fragment fields.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.ScheduleCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.fragments.ScheduleDaysFragment;
import com.zalsano.betonvereniging.studiedag.fragments.SchedulePageFragment;
import com.zalsano.betonvereniging.studiedag.fragments.ScheduleSearchFragment;
import com.zalsano.betonvereniging.studiedag.fragments.ScheduleSessionsFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.tasks.FetchFavoriteSchedulesTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetMeetingsTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

/**
 * Acts as the callback target for schedule page clicks and for both cursor adapters' update
 * notices, so item clicks and favorite changes anywhere end up in this activity.
 */
@SuppressWarnings("ConstantConditions")
public class ProgramActivity extends TabActivity implements SchedulePageFragment.SchedulePageProcessorActivity, ScheduleSearchCursorAdapter.UpdateFragmentListener, ScheduleCursorAdapter.UpdateFragmentListener {

  /**
   * Request code for SelectTagsActivity, checked in onActivityResult; it differs from 10001, which
   * is used for program details.
   */
  public static final int REQUEST_SELECT_TAGS = 103;

  /**
   * Taken from the "event_id" extra, with 0 when the extra is absent. A value of 0 allows the
   * sessions tab and skips the event availability check in the diff update.
   */
  private int eventId;

  private ScheduleDaysFragment filterFragment;
  private ScheduleDaysFragment fullFragment;
  private ScheduleDaysFragment mFavoritesFragment;
  private ScheduleSearchFragment searchFragment;
  private FragmentManager fragmentManager;
  private MenuItem searchItem;
  /**
   * Set when the search adapter reports a change. It is read and cleared when the search frame
   * hides, so favorites reload once per search session instead of on every change.
   */
  private boolean favoriteChangedInSearch = false;
  private FragmentTab filterTab;
  private View searchEditFrame;
  /**
   * Stays -1 until the first global layout callback. Queries only reach the search fragment while
   * this equals View.VISIBLE.
   */
  private int currentSearchVisibility = -1;
  /**
   * Holds the inverse of the last value passed to updateSearchMenuVisibility. onCreateOptionsMenu
   * reads it because the menu can be built after a tab listener has already run.
   */
  private boolean invitationsTabSelected = false;
  /**
   * Holds the result of the last favorites fetch. It lets updateMeetings reload favorites even
   * when the meetings task itself reports no change.
   */
  private boolean needUpdateAfterFetchFavorites = false;
  /**
   * Both flags are read from config in onCreate. When a flag is true, updateAllListFragments skips
   * the date update for the matching fragment.
   */
  private boolean isCalendarView = true;
  private boolean isFavoritesCalendarView = true;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SQLiteDataHelper dbHelper = getHelperInternal(this);
    try {
      // One color is used for the selected state of every tab, and black for the unselected state.
      final int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
      // Two state specs map state_selected to the interactive color and its negation to black, so
      // every tab title uses the same selection-driven coloring.
      final ColorStateList tabColors = new ColorStateList(new int[][]
                                                              {
                                                                  new int[] { android.R.attr.state_selected },
                                                                  new int[] { -android.R.attr.state_selected }
                                                              }, new int[]
                                                              {
                                                                  interactiveColor,
                                                                  getResources().getColor(R.color.black)
                                                              }
      );

      // mutate() gives each copy its own state, so tinting the active copy does not change the
      // inactive one loaded from the same resource. That is why each icon is loaded twice.
      Drawable allTabActive = getResources().getDrawable(R.drawable.schedules).mutate();
      DrawableCompat.setTint(allTabActive, interactiveColor);
      Drawable allTabInActive = getResources().getDrawable(R.drawable.schedules).mutate();
      DrawableCompat.setTint(allTabInActive, getResources().getColor(R.color.black));
      final StateListDrawable allTabImage = new StateListDrawable();
      allTabImage.addState(new int[] { android.R.attr.state_selected }, allTabActive);
      allTabImage.addState(new int[] { -android.R.attr.state_selected }, allTabInActive);

      Drawable favoriteTabActive = getResources().getDrawable(R.drawable.favorite).mutate();
      DrawableCompat.setTint(favoriteTabActive, interactiveColor);
      Drawable favoriteTabInActive = getResources().getDrawable(R.drawable.favorite).mutate();
      DrawableCompat.setTint(favoriteTabInActive, getResources().getColor(R.color.black));
      StateListDrawable favoriteTabImage = new StateListDrawable();
      favoriteTabImage.addState(new int[] { android.R.attr.state_selected }, favoriteTabActive);
      favoriteTabImage.addState(new int[] { -android.R.attr.state_selected }, favoriteTabInActive);

      Drawable filterTabActive = getResources().getDrawable(R.drawable.action_filter).mutate();
      DrawableCompat.setTint(filterTabActive, interactiveColor);
      Drawable filterTabInActive = getResources().getDrawable(R.drawable.action_filter).mutate();
      DrawableCompat.setTint(filterTabInActive, getResources().getColor(R.color.black));
      StateListDrawable filterTabImage = new StateListDrawable();
      filterTabImage.addState(new int[] { android.R.attr.state_selected }, filterTabActive);
      filterTabImage.addState(new int[] { -android.R.attr.state_selected }, filterTabInActive);

      eventId = getIntent().getIntExtra("event_id", 0);

      String title = getIntent().getStringExtra("title");
      // When the intent has no title, a title is looked up through LFUtils.getTitle with the
      // database helper instead.
      if (TextUtils.isEmpty(title)) {
        title = LFUtils.getTitle(1, dbHelper);
      }
      setTitle(title);
      fragmentManager = getSupportFragmentManager();

      // A single time-scale setting is passed to all three day fragments, so they open at the same
      // zoom.
      int calendarIntervalTimeScale = ConfigUnits.getInt(dbHelper, "calendarInitialTimeScale");
      fullFragment = ScheduleDaysFragment.newInstance(ScheduleDaysFragment.FULL, eventId, calendarIntervalTimeScale);
      final FragmentTab fullTab = new FragmentTab();
      fullTab.setTabTitle(title);
      fullTab.setFragment(fullFragment);
      fullTab.setTabIndicator(createTabIndicator(allTabImage, title, tabColors));
      // A listener returns true when it has sent the user somewhere else; the filter and favorites
      // flows click their indicator again once that detour succeeds. This tab never diverts, so it
      // returns false.
      fullTab.setOnSelectTabListener(new OnTabSelectedListener() {
        @Override
        public boolean onTabSelected() {
          updateSearchMenuVisibility(true);
          setSubTitle(null);
          return false;
        }
      });
      filterFragment = ScheduleDaysFragment.newInstance(ScheduleDaysFragment.FILTERS, eventId, calendarIntervalTimeScale);
      filterTab = new FragmentTab();
      filterTab.setTabTitle(getString(R.string.tab_filter));
      filterTab.setFragment(filterFragment);
      filterTab.setTabIndicator(createTabIndicator(filterTabImage, getString(R.string.tab_filter), tabColors));
      filterTab.setOnSelectTabListener(new OnTabSelectedListener() {
        @Override
        public boolean onTabSelected() {
          updateSearchMenuVisibility(true);
          setSubTitle(filterFragment.getSubTitle());
          // The listener runs long after onCreate has released its helper, so it gets and releases
          // a helper of its own.
          SQLiteDataHelper dbHelper = getHelperInternal(ProgramActivity.this);
          try {
            // no tags selected yet: let the user pick them first
            if (dbHelper.getPreparedQueries().tagsByActionType(1, null, null, eventId, Global.currentLanguage, true, false, true).isEmpty()) {
              startActivityForResult(new Intent(ProgramActivity.this, SelectTagsActivity.class).
                      putExtra("action_type", 1).
                      putExtra("event_id", eventId), REQUEST_SELECT_TAGS);
              // Returning true here pairs with REQUEST_SELECT_TAGS: onActivityResult clicks this
              // tab again only if tags now exist.
              return true;
            }
          } finally {
            if (dbHelper != null) {
              releaseHelperInternal();
            }
          }
          return false;
        }
      });

      mFavoritesFragment = ScheduleDaysFragment.newInstance(ScheduleDaysFragment.FAVORITES, eventId, calendarIntervalTimeScale);
      final FragmentTab favoriteTab = new FragmentTab();
      favoriteTab.setTabTitle(getString(R.string.tab_favorite_program));
      favoriteTab.setFragment(mFavoritesFragment);
      favoriteTab.setTabIndicator(createTabIndicator(favoriteTabImage, getString(R.string.tab_favorite_program), tabColors));
      favoriteTab.setOnSelectTabListener(new OnTabSelectedListener() {
        @Override
        public boolean onTabSelected() {
          updateSearchMenuVisibility(true);
          SQLiteDataHelper dbHelper = getHelperInternal(ProgramActivity.this);
          try {
            // A public module goes straight to syncing favorites. Otherwise the
            // "externallyLoggedIn" setting decides whether a login dialog comes first.
            if (LFUtils.isModulePublic(1, dbHelper)) {
              updateMeetingsAndFavorites(dbHelper);
              setSubTitle(null);
            } else {
              if (!Settings.get().getBoolean("externallyLoggedIn")) {
                ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {

                  @Override
                  public void onSuccess(int userId) {
                    Settings.get().putBoolean("externallyLoggedIn", true);
                    // Clicking the indicator again runs this listener a second time. With the flag
                    // now set, it reaches updateMeetingsAndFavorites.
                    favoriteTab.getIndicator().performClick();
                  }

                  @Override
                  public void onCancel() {
                    // do nothing
                  }
                });
                fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                return true;
              } else {
                updateMeetingsAndFavorites(dbHelper);
                setSubTitle(null);
              }
            }
          } finally {
            if (dbHelper != null) {
              releaseHelperInternal();
            }
          }
          return false;
        }
      });

      // Tabs are added in this order: full, filter (only when tags are visible for this event),
      // favorites, and then sessions if that condition holds.
      addTab(fullTab);
      isCalendarView = ConfigUnits.getBoolean(dbHelper, "scheduleCalendarView");
      isFavoritesCalendarView = ConfigUnits.getBoolean(dbHelper, "myScheduleCalendarView");
      if (dbHelper.getPreparedQueries().tagsIsVisible(1, eventId, Global.currentLanguage, false)) {
        addTab(filterTab);
      }
      addTab(favoriteTab);

      // Programs with sessions stay out of the days above; their own tab lists them by day.
      Cursor sessionPrograms = dbHelper.getPreparedQueries().programDays(Global.currentLanguage, 0, false, true, null, false, "_id");
      try {
        // The sessions tab is added only when eventId is 0 and the cursor has at least one row.
        // The finally block closes the cursor either way.
        if (eventId == 0 && sessionPrograms.moveToFirst()) {
          Drawable sessionsTabActive = getResources().getDrawable(R.drawable.schedules).mutate();
          DrawableCompat.setTint(sessionsTabActive, interactiveColor);
          Drawable sessionsTabInActive = getResources().getDrawable(R.drawable.schedules).mutate();
          DrawableCompat.setTint(sessionsTabInActive, getResources().getColor(R.color.black));
          StateListDrawable sessionsTabImage = new StateListDrawable();
          sessionsTabImage.addState(new int[] { android.R.attr.state_selected }, sessionsTabActive);
          sessionsTabImage.addState(new int[] { -android.R.attr.state_selected }, sessionsTabInActive);
          FragmentTab sessionsTab = new FragmentTab();
          sessionsTab.setTabTitle(getString(R.string.tab_sessions));
          sessionsTab.setFragment(new ScheduleSessionsFragment());
          sessionsTab.setTabIndicator(createTabIndicator(sessionsTabImage, getString(R.string.tab_sessions), tabColors));
          sessionsTab.setOnSelectTabListener(new OnTabSelectedListener() {
            @Override
            public boolean onTabSelected() {
              updateSearchMenuVisibility(true);
              setSubTitle(null);
              return false;
            }
          });
          addTab(sessionsTab);
        }
      } finally {
        sessionPrograms.close();
      }

      // The welcome message is shown at most once. The flag is set even when the label is empty,
      // so an empty label is never checked again.
      if (!Settings.get().getBoolean("schedule_firsttime")) {
        String text = LabelsModel.getLabel(dbHelper, "Schedule_Welcome_Message");
        if (!TextUtils.isEmpty(text)) {
          new AlertDialog.Builder(this)
              .setTitle(getIntent().getStringExtra("title"))
              .setMessage(text)
              .setPositiveButton(R.string.ok, null)
              .show();
        }
        Settings.get().putBoolean("schedule_firsttime", true);
      }
      // The search fragment shares the container with the tabs' content and starts hidden. From
      // then on the global layout listener in onCreateOptionsMenu shows and hides it.
      searchFragment = new ScheduleSearchFragment().setData(eventId);
      fragmentManager.beginTransaction().add(R.id.fragment_container, searchFragment).commit();
      fragmentManager.beginTransaction().hide(searchFragment).commit();
    } finally {
      if (dbHelper != null) releaseHelperInternal();
    }
  }

  /**
   * When external favorites are enabled, they are fetched before the meetings refresh so the
   * favorites fragment reloads once with both. Otherwise meetings are refreshed straight away.
   */
  private void updateMeetingsAndFavorites(SQLiteDataHelper dbHelper) {
    if (ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled")) {
      // The flag is cleared before the fetch, so a stale true from an earlier fetch cannot force a
      // reload.
      needUpdateAfterFetchFavorites = false;
      new FetchFavoriteSchedulesTask(ProgramActivity.this, true) {
        @Override
        protected void onPostExecute(Boolean result) {
          super.onPostExecute(result);
          // isDestroyed() needs API 17, so on API 16 and below only isFinishing() guards against
          // updating a dead activity.
          if (Build.VERSION.SDK_INT <= 16 || !isDestroyed()) {
            if (!isFinishing()) {
              if (mFavoritesFragment != null) {
                needUpdateAfterFetchFavorites = result;
                updateMeetings();
              }
            }
          }
        }
      }.execute();
    } else {
      updateMeetings();
    }
  }

  @Override
  public void onScheduleItemClicked(int id) {
    // Request code 10001 also appears as a result code in onActivityResult, where a 10001 result
    // carries a "date" extra.
    startActivityForResult(new Intent(this, ProgramDetailsActivity.class).
        putExtra("id", id).
        putExtra("title", getIntent().getStringExtra("title")), 10001);
  }

  @Override
  public void onLocationTitleClicked(int id) {
    SQLiteDataHelper dbHelper = getHelperInternal(this);
    try {
      // go to floor map only if timeline location is disabled
      if (!ConfigUnits.getBoolean(dbHelper, "scheduleTimelineLocationEnabled")) {
        ActivityUnits.openFloorMapActivity(this, id);
      }
    } finally {
      if (dbHelper != null) {
        releaseHelperInternal();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 10001:
        // Only a result code of 10001 triggers a refresh. That path reads the "date" extra from
        // data, so it needs a non-null intent.
        if (resultCode == 10001) {
          // The favorites calendar is reloaded as a whole, while list views are updated by date in
          // updateAllListFragments.
          if (isFavoritesCalendarView) {
            if (mFavoritesFragment != null) {
              mFavoritesFragment.loadData(-1);
            }
          }
          updateAllListFragments((Date) data.getSerializableExtra("date"));
          searchFragment.update();
        }
        break;

      case REQUEST_SELECT_TAGS:
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
          // After tag selection, the filter tab is clicked only if tags were really chosen. The
          // filter fragment reloads in both cases.
          if (!dbHelper.getPreparedQueries().tagsByActionType(1, null, null, eventId, Global.currentLanguage, true, false, true).isEmpty()) {
            filterTab.getIndicator().performClick();
          }
        } finally {
          if (dbHelper != null) {
            releaseHelperInternal();
          }
        }
        filterFragment.loadData(-1);
        break;
    }

    // This runs for every request code, so any result flagged as updated or removed starts a full
    // diff refresh.
    if (isResultUpdated(data) || isResultRemoved(data)) {
      // props are changed, let's update view
      onPerformDiffUpdatedResult();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.program_activity, menu);
    searchItem = menu.findItem(R.id.action_search);
    // Restores the search item's visibility, because a tab may have been selected before the menu
    // was built.
    searchItem.setVisible(!invitationsTabSelected);

    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    // The cursor, text and hint all use the action bar color so the search field stays readable on
    // the bar.
    SearchViewStyle.on(searchView).
        setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel)).
        setTextColor(getResources().getColor(R.color.action_bar_and_top_cel)).
        setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel)).
        setCloseBtnImageResource(R.drawable.cancel_action_bar).
        setSearchHintDrawable(R.drawable.search_action_bar);
    searchView.setOnQueryTextListener(onQueryTextListener);

    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true; // return true to expand
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing sends a null query, but updateSearch forwards it only if the search frame is
        // still visible.
        updateSearch(null);
        return true; // return true to collapse action view
      }
    });

    // trying to detect when the searchView collapsed
    searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
    // The search frame's visibility is used as the signal for whether the search view is open. The
    // counter inside the listener makes each transition run once, since global layout fires often.
    searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      int oldVisibility = -1;

      @Override
      public void onGlobalLayout() {
        currentSearchVisibility = searchEditFrame.getVisibility();
        if (currentSearchVisibility != oldVisibility) {
          oldVisibility = currentSearchVisibility;
          if (currentSearchVisibility == View.VISIBLE) {
            // While searching, the search fragment is shown and the tabs are hidden. When the
            // search closes, the fragment is hidden, the progress bar is turned off and the tabs
            // come back.
            fragmentManager.beginTransaction().show(searchFragment).commit();
            hideTabs();
          } else {
            fragmentManager.beginTransaction().hide(searchFragment).commit();
            updateProgressBarVisibility(false);
            showTabs();
            // Favorites reload only when a favorite changed during the search, and the flag resets
            // afterwards.
            if (favoriteChangedInSearch) {
              if (mFavoritesFragment != null) {
                mFavoritesFragment.loadData(-1);
              }
              favoriteChangedInSearch = false;
            }
          }
        }
      }
    });

    return super.onCreateOptionsMenu(menu);
  }

  private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String s) {
      // Returning false leaves submit handling to SearchView's default behavior; results are
      // already updated as the text changes.
      return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
      // A non-empty query passes this check even when the frame is hidden, but updateSearch checks
      // visibility again and drops it.
      if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s)) {
        updateSearch(s);
      }
      return true;
    }
  };

  private void updateSearch(String query) {
    if (currentSearchVisibility == View.VISIBLE) {
      searchFragment.updateSearch(query);
    }
  }

  /**
   * Called when a favorite is changed from search results. It sets the flag that makes favorites
   * reload once the search closes.
   */
  @Override
  public void updateSearchFragment(Date date) {
    searchFragment.update();
    favoriteChangedInSearch = true;
    updateAllListFragments(date);
  }

  @Override
  public void updateListFragments(Date date) {
    updateAllListFragments(date);
    searchFragment.update();
  }

  /**
   * Example: with isCalendarView true and isFavoritesCalendarView false, fullFragment is skipped,
   * favorites reload their current item, and filterFragment is always updated by date.
   */
  private void updateAllListFragments(Date date) {
    if (!isCalendarView) {
      if (fullFragment != null) {
        fullFragment.updateFragmentByDate(date);
      }
    }
    if (!isFavoritesCalendarView) {
      if (mFavoritesFragment != null) {
        mFavoritesFragment.loadData(mFavoritesFragment.getCurrentItem());
      }
    }
    if (filterFragment != null) {
      filterFragment.updateFragmentByDate(date);
    }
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

  private void updateSearchMenuVisibility(boolean visibility) {
    // Every tab listener here passes true, so this field becomes false whenever a tab is selected.
    invitationsTabSelected = !visibility;
    if (searchItem != null) {
      searchItem.setVisible(visibility);
    }
  }

  /**
   * Meetings are fetched only when networking invitations are enabled and NetworkingUtils reports
   * a user id other than -1. Otherwise only a pending favorites change triggers a reload.
   */
  private void updateMeetings() {
    SQLiteDataHelper dbHelper = getHelperInternal(this);
    try {
      int currentUserId = NetworkingUtils.getCurrentUserId();

      if (ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled") && currentUserId != -1) {
        final CustomProgressDialog progress = new CustomProgressDialog(this);
        progress.setCancelable(true);
        new GetMeetingsTask(this) {
          @Override
          protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (Build.VERSION.SDK_INT <= 16 || !isDestroyed()) {
              if (!isFinishing()) {
                if (mFavoritesFragment != null) {
                  // Example: if the meetings task returns false but the earlier favorites fetch
                  // returned true, favorites still reload once.
                  if (result || needUpdateAfterFetchFavorites) {
                    mFavoritesFragment.loadData(-1);
                  }
                }
                // The progress dialog is dismissed only while the activity is alive and not
                // finishing.
                progress.dismiss();
              }
            }
          }
        }.execute();
      } else {
        if (mFavoritesFragment != null && needUpdateAfterFetchFavorites) {
          mFavoritesFragment.loadData(-1);
        }
      }
    } finally {
      if (dbHelper != null) {
        releaseHelperInternal();
      }
    }
  }

  @Override
  protected void onPerformDiffUpdatedResult() {
    super.onPerformDiffUpdatedResult();
    new BaseAsyncTask<Boolean>() {
      @Override
      protected Boolean doInBackground(Void... dummy) {
        // The helper comes from OpenHelperManager directly and is released in finally. The
        // activity's internal helper methods are not used here.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(ProgramActivity.this, SQLiteDataHelper.class);
        try {
          if (eventId != 0) {
            if (!dbHelper.getPreparedQueries().isEventAvailable(Global.currentLanguage, eventId)) {
              return null;
            }
          }
          return dbHelper.getPreparedQueries().tagsByActionType(1, null, null, eventId, Global.currentLanguage, true, false, true).isEmpty();
        } finally {
          if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
          }
        }
      }

      @Override
      protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Results are applied only while the inherited diffUpdateRun flag is set. If it is not
        // set, the whole check is discarded.
        if (diffUpdateRun) {
          if (result == null) {
            // event is no longer available: go back to the events module
            Bundle resetBundle = new Bundle();
            resetBundle.putBoolean("clear_top_flag", true);
            ActivityUnits.goToModuleByActionType(27, ProgramActivity.this, "", resetBundle);
          } else {
            fullFragment.loadData(-1);
            if (filterFragment != null) {
              // The filter fragment reloads only when no tags are selected; full, favorites and
              // search refresh every time.
              if (result) {
                filterFragment.loadData(-1);
              }
            }
            if (mFavoritesFragment != null) {
              mFavoritesFragment.loadData(-1);
            }
            searchFragment.update();
          }
        }
      }
    }.execute();
  }
}
