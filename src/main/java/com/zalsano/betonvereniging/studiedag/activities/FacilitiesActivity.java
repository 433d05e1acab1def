/*
 * Hosts the facility screens as swipeable pages: a full list, a floor map and, when a Bluetooth
 * adapter exists and a config flag allows it, a nearby list. onCreate reads titles and tag
 * visibility through the database helper, builds the fragments and their tab titles in matching
 * order, and binds them to a pager and tab strip. The options menu and page listener show the tag
 * filter and search items only on the pages they apply to. Query text reaches the full list only
 * while the search field is visible. When a returned result reports an update or removal, the
 * pages are refreshed and tag availability is read again.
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
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.FacilitiesListFragment;
import com.zalsano.betonvereniging.studiedag.fragments.FloorMapFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.SearchViewStyle;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SelectTagsDialog;

import java.util.ArrayList;
import java.util.List;

public class FacilitiesActivity extends BaseActivity {
  /**
   * Intent boolean extra key. When it is true, onCreate moves the pager to the map page once setup
   * is done.
   */
  public static final String ARG_OPEN_MAP = "open_mpa";
  // fragments
  private FacilitiesListFragment fullFragment;
  private FacilitiesListFragment nearByFragment;
  private FloorMapFragment mapFragment;
  private ViewPager viewPager;
  private PagerSlidingTabStrip titles;
  private View searchEditFrame;
  private MenuItem searchItem;
  private MenuItem filterItem;
  private List<String> pageTitles = new ArrayList<>();
  private ArrayList<BaseFragment> fragments;
  private FragmentPageAdapter mFragmentPageAdapter;
  /**
   * Visibility of the search edit frame as last seen by the layout listener. It stays -1 until the
   * first layout pass, so updateSearch forwards nothing before then.
   */
  private int currentSearchVisibility = -1;
  private String title;
  private String filterTitle;
  private boolean isTagsAvailable;
  private boolean isNearByAvailable;
  /**
   * These page indices match the pager only because onCreate adds fragments and titles in the
   * order full, map, nearby. The NEARBY page exists only when isNearByAvailable is true.
   */
  private final int FULL = 0;
  private final int MAP = 1;
  private final int NEARBY = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String titleFromIntent = getIntent().getStringExtra("title");
    // The helper is released in the finally block, so an exception during setup does not leave it
    // held.
    SQLiteDataHelper db = getHelperInternal(this);
    try {
      // A non-empty title from the intent wins; a null or empty one falls back to the title read
      // from the database.
      title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(29, db) : titleFromIntent;
      setTitle(title);
      filterTitle = db.getLooknFeelDAO().queryForId(103).getTitle();
      isTagsAvailable = db.getPreparedQueries().tagsIsVisible(29, 0, Global.currentLanguage, false);
      // Without a default adapter the nearby tab is never added, whatever the config flag says.
      final boolean hasIBeacon = BluetoothAdapter.getDefaultAdapter() != null;
      isNearByAvailable = hasIBeacon && ConfigUnits.getBoolean(db, "isFacilityNearByTabEnabled");
      fullFragment = new FacilitiesListFragment().setMode(FacilitiesListFragment.Mode.FULL, updateSubTitleInterface);
      mapFragment = new FloorMapFragment().setData(true, true);
      fragments = new ArrayList<>();
      fragments.add(fullFragment);
      fragments.add(mapFragment);
      if (isNearByAvailable) {
        nearByFragment = new FacilitiesListFragment().setMode(FacilitiesListFragment.Mode.NEARBY, updateSubTitleInterface);
        fragments.add(nearByFragment);
      }
      // Titles are added in the same order as the fragments, and the adapter pairs them by
      // position, so adding a page means changing both lists together.
      pageTitles.add(getString(R.string.tab_by_name));
      pageTitles.add(LFUtils.getTitle(3, db));
      if (isNearByAvailable) {
        pageTitles.add(getString(R.string.tab_in_range));
      }
      mFragmentPageAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles);
      viewPager = (ViewPager) findViewById(R.id.pager);
      viewPager.setAdapter(mFragmentPageAdapter);
      titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
      LFUtils.prepareTabsView(this, titles, 0);
      titles.setViewPager(viewPager);
      titles.setOnPageChangeListener(pagerListener);
      // This runs after setViewPager, so the tab strip follows the switch to the map.
      if (getIntent().getBooleanExtra(ARG_OPEN_MAP, false)) {
        viewPager.setCurrentItem(MAP);
      }
    } finally {
      if (db != null) {
        releaseHelperInternal();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.facility_activity, menu);
    filterItem = menu.findItem(R.id.action_search_tags);
    // The tag filter applies to the full list page and the map, search only to the list.
    filterItem.setVisible(isFilterVisible());
    filterItem.setTitle(filterTitle);
    searchItem = menu.findItem(R.id.action_search);
    // Search is shown only on the full list page; onPageSelected keeps this in step when pages
    // change.
    searchItem.setVisible(viewPager.getCurrentItem() == FULL);
    final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    SearchViewStyle.on(searchView)
        .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
        .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
        .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
        .setCloseBtnImageResource(R.drawable.cancel_action_bar)
        .setSearchHintDrawable(R.drawable.search_action_bar);
    searchView.setOnQueryTextListener(onQueryTextListener);
    // Collapsing passes null to updateSearch to reset the list's query, but only if the field was
    // still recorded as visible. Expanding is always allowed.
    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        updateSearch(null);
        return true;
      }
    });
    searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
    // tracks the visibility of the search field across layout passes
    searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        currentSearchVisibility = searchEditFrame.getVisibility();
        if (currentSearchVisibility != oldVisibility) {
          oldVisibility = currentSearchVisibility;
        } else {
          updateProgressBarVisibility(false);
        }
      }

      int oldVisibility = -1;
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.action_search_tags:
        // On the map the fragment handles its own filter. Otherwise a dialog opens, and its
        // listener reloads the full list when tags are selected.
        if (viewPager.getCurrentItem() == MAP) {
          mapFragment.showTagsFilter();
        } else {
          new SelectTagsDialog(this, R.style.SelectTagsDialog, 29, selectTagsListener, 0, false);
        }
        result = true;
        break;
      case R.id.action_update_near_by:
        // The refresh only runs while the nearby page is shown; nearByFragment is null when that
        // tab was never built.
        if (viewPager.getCurrentItem() == NEARBY && nearByFragment != null) {
          nearByFragment.getInBeaconTags(true);
        }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Either flag in the returned data triggers the same full refresh.
    if (isResultUpdated(data) || isResultRemoved(data)) {
      onPerformDiffUpdatedResult();
    }
  }

  @Override
  public int getContentViewId() {
    return R.layout.view_pager_activity;
  }

  /**
   * Forwards only while the search field is visible, so text arriving while it is hidden or before
   * the first layout pass is dropped.
   */
  private void updateSearch(final String newText) {
    if (currentSearchVisibility == View.VISIBLE) {
      fullFragment.updateSearch(newText);
    }
  }

  private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextChange(final String newText) {
      // Non-empty text while hidden still goes through updateSearch, which drops it unless
      // visibility has since become VISIBLE. While visible, every change is forwarded, including
      // empty text.
      if (currentSearchVisibility != View.VISIBLE) {
        if (!TextUtils.isEmpty(newText)) {
          updateSearch(newText);
        }
      } else {
        updateSearch(newText);
      }
      return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
      // Returning false leaves submit handling to the SearchView's default behaviour.
      return false;
    }
  };

  @Override
  protected void onPerformDiffUpdatedResult() {
    super.onPerformDiffUpdatedResult();
    // The fragment fields stay null until onCreate assigns them, hence the checks.
    if (fullFragment != null) {
      fullFragment.update();
    }
    if (mapFragment != null) {
      mapFragment.onPerformDiffUpdatedResult();
    }
    SQLiteDataHelper db = getHelperInternal(this);
    try {
      // Tag visibility is read again because the returned result may have changed the stored data.
      isTagsAvailable = db.getPreparedQueries().tagsIsVisible(29, 0, Global.currentLanguage, false);
    } finally {
      if (db != null) {
        releaseHelperInternal();
      }
    }
    // This relies on the menu already existing, since filterItem is assigned only in
    // onCreateOptionsMenu.
    filterItem.setVisible(isFilterVisible());
    // The subtitle only reflects tags, so it is cleared once no tags remain.
    if (!isTagsAvailable) {
      setSubTitle(null);
    }
  }

  /**
   * The facilities' tags filter the list page and, with the floors' filter on, the map page's
   * locations, when facilities on the map carry tags.
   */
  private boolean isFilterVisible() {
    // On the map page the filter shows only if the global floor-filter flag is on and the map has
    // tags. On the full page it needs tags. On the nearby page both checks fail, so it is hidden.
    if (viewPager.getCurrentItem() == MAP) {
      return Global.USE_FILTER_FUNCTIONALITY_IN_FLOORS && mapFragment.hasTags();
    }
    return isTagsAvailable && viewPager.getCurrentItem() == FULL;
  }

  @Override
  public boolean isSomeDetailsActivity() {
    return false;
  }

  @Override
  public int getTopImageHeightForAbAnimation() {
    return 0;
  }

  @Override
  public boolean isHidingActionBar() {
    return false;
  }

  private SelectTagsDialog.SelectListener selectTagsListener = new SelectTagsDialog.SelectListener() {
    @Override
    public void selected() {
      // Selecting tags reloads the full list; cancelling changes nothing.
      if (fullFragment != null) {
        fullFragment.update();
      }
    }

    @Override
    public void cancel() {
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
      // The subtitle comes from the full list only when tags exist and that page is selected.
      // Selecting any other page clears it.
      setSubTitle(isTagsAvailable && position == FULL ? fullFragment.getSubTitle() : null);
      if (filterItem != null) {
        filterItem.setVisible(isFilterVisible());
      }
      if (searchItem != null) {
        searchItem.setVisible(viewPager.getCurrentItem() == FULL);
      }
      // An open search is collapsed on page change, and the collapse listener then resets the
      // list's query.
      if (currentSearchVisibility == View.VISIBLE) {
        MenuItemCompat.collapseActionView(searchItem);
      }
      // Entering the nearby page requests beacon tags with false, whereas the refresh menu action
      // passes true.
      if (position == NEARBY && nearByFragment != null) {
        nearByFragment.getInBeaconTags(false);
      }
    }
  };
  private UpdateInterface updateSubTitleInterface = new UpdateInterface() {
    @Override
    public void update() {
      // Both list fragments share this callback. The subtitle is taken from the full list only
      // while the pager shows it, otherwise it is cleared.
      setSubTitle(isTagsAvailable && viewPager.getCurrentItem() == FULL ? fullFragment.getSubTitle() : null);
    }
  };
}
