/*
 * Lists news items for one event in one of three modes: all items, favorites only, or items
 * matching saved tags. The news cursor comes from the prepared queries for action type 5, using
 * the current language and an optional search pattern. In FILTERS mode, when tags are visible, a
 * tag list appears, and each tag change calls update(), which reloads both cursors and pushes the
 * filter subtitle to the activity. Mode and event id come from setData and are saved and restored
 * through instance state.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.NewsDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.NewsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.Set;

public class NewsListFragment extends BaseFragment {

  private ListView listView;

  private TagsCursorAdapter mTagsAdapter;
  private NewsCursorAdapter mNewsAdapter;

  private ListView tagsList;
  private LinearLayout tagsContainer;

  private String subTitle;
  private int eventId;
  private String currentQuery;

  /**
   * Projection handed to getNews for the news cursor.
   */
  private final String[] COLUMNS = {
      "_id",
      "localizedNewsTitle",
      "localizedNewsBriefDescription",
      "localizedNewsFullDescription",
      "date_column",
      "image",
      "favorite"};

  public enum Mode {
    FULL, FAVORITE, FILTERS
  }

  private Mode mode = Mode.FULL;

  /**
   * Returns this for chaining; it must run before the view is created, since onCreateView already
   * reads mode.
   */
  public NewsListFragment setData(Mode mode, int id) {
    this.mode = mode;
    this.eventId = id;
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    if (savedInstanceState != null) {
      // After recreation, the saved values take the place of those given to setData.
      mode = (Mode) savedInstanceState.get("mode");
      eventId = savedInstanceState.getInt("event_id");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("mode", mode);
    outState.putInt("event_id", eventId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.news_fragment, container, false);

    listView = (ListView) v.findViewById(R.id.list_view);
    listView.setEmptyView(v.findViewById(R.id.empty_view));
    if (mode == Mode.FILTERS)
      ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));

    SQLiteDataHelper dbHelper = getHelperInternal();
    try {
      // The tag panel appears only in FILTERS mode when tags are visible; otherwise mTagsAdapter
      // stays null, which update() checks before use.
      if (mode == Mode.FILTERS
          && dbHelper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false)) {
        tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
        tagsContainer = (LinearLayout) tagsList.getParent();
        tagsContainer.setVisibility(View.VISIBLE);
        mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper), 5, eventId, false, LFUtils.getInteractiveColor(dbHelper));
        mTagsAdapter.setListener(tagsListener);
        tagsList.setAdapter(mTagsAdapter);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hands the row id to the adapter, which changes the selection and reports the change
            // through tagsListener.
            mTagsAdapter.clickOnItem(view, (int) id);
          }
        });
      }
    } finally {
      if (dbHelper != null)
        releaseHelperInternal();
    }

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mNewsAdapter = new NewsCursorAdapter(getActivity(), getCursor());
    listView.setAdapter(mNewsAdapter);
    listView.setOnItemClickListener(onItemClickListener);
  }

  /**
   * Also sets subTitle as a side effect; in FILTERS mode with no saved tags it returns null, so
   * the list shows its empty view and the subtitle is cleared.
   */
  private Cursor getCursor() {
    SQLiteDataHelper dbHelper = getHelperInternal();
    try {
      Set<Integer> savedItemsWithTagsIds = null;
      if (mode == Mode.FILTERS) {
        savedItemsWithTagsIds =
            dbHelper.getPreparedQueries().tagsByActionType(5, null, null, eventId, Global.currentLanguage, true, true, false);
        subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;

        if (savedItemsWithTagsIds.isEmpty())
          return null;

      }
      // Only FAVORITE mode limits the query to favorites, and only FILTERS mode passes the saved
      // tag ids; currentQuery is null when no search is active.
      return dbHelper.getPreparedQueries().getNews(5,
          eventId, mode == Mode.FAVORITE, true, ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled"), Global.currentLanguage,
          mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
          currentQuery,
          COLUMNS);
    } finally {
      if (dbHelper != null)
        releaseHelperInternal();
    }
  }

  /**
   * Builds the cursor of tags available for this event from the tag ids found for action type 5.
   */
  private Cursor getTagsCursor(SQLiteDataHelper dbHelper) {
    return dbHelper.getPreparedQueries().tagsByIds(
        5,
        Global.currentLanguage,
        dbHelper.getPreparedQueries().tagsByActionType(5, null, null, eventId, Global.currentLanguage, false, false, false),
        -1,
        false, false, false, false, TagModel.COLUMNS);
  }

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Intent intent = new Intent(getActivity(), NewsDetailsActivity.class).putExtra("id", (int) id)
          .putExtra("filter_mode", mode == Mode.FILTERS)
          .putExtra("title", getActivity().getIntent().getStringExtra("title"));
      // On API 16 and higher the item's image is shared with the details screen through a
      // transition named "image".
      if (Build.VERSION.SDK_INT >= 16)
        getActivity().startActivityForResult(intent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
      else
        getActivity().startActivityForResult(intent, 10001);
    }
  };

  private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
    @Override
    public void onChanged() {
      // update() runs first so that getCursor has recomputed subTitle before it is passed to the
      // activity.
      update();

      ((BaseActivity) getActivity()).setSubTitle(subTitle);
    }
  };

  /**
   * CursorAdapter.changeCursor closes the previous cursor; nothing happens until onActivityCreated
   * has created the adapter.
   */
  public void update() {
    if (mNewsAdapter != null) {
      mNewsAdapter.changeCursor(getCursor());

      if (mode == Mode.FILTERS) {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
          if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(5, eventId, Global.currentLanguage, false)) {
            mTagsAdapter.changeCursor(getTagsCursor(dbHelper));
          }
        } finally {
          if (dbHelper != null)
            releaseHelperInternal();
        }
      }
    }
  }

  /**
   * Wraps the text in % signs for a substring match, e.g. "beton" becomes "%beton%"; an empty or
   * null query clears the search.
   */
  public void updateSearch(String searchQuery) {
    if (!TextUtils.isEmpty(searchQuery))
      currentQuery = '%' + searchQuery + '%';
    else
      currentQuery = null;

    update();
  }

  /**
   * Null until getCursor has run in FILTERS mode with at least one saved tag.
   */
  public String getSubTitle() {
    return subTitle;
  }
}
