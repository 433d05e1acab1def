/*
 * Lists tourist items grouped by category for the current language, using a loader that queries
 * categories on a worker thread and a listener that fetches each category's items on demand. The
 * mode decides the query: FULL filters items by tag sets read from the database, FAVORITE asks for
 * favorites, and RETURN_EMPTY passes a flag to the category query. When a load yields one
 * category, its items go into a flat ListView; otherwise categories show in an ExpandableListView
 * with at most one group open. updateSearch and update restart loader 0, and each finished load
 * calls the subtitle callback, which can then read getSubTitle.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.TouristInfoDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.TouristCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TouristExpandableAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TouristListFragment extends BaseFragment {

    /**
     * Null when there is no search, otherwise the search text wrapped in % wildcards. Used by both
     * the category loader and getChildCursor.
     */
    private String currentQuery;

    /**
     * Called at the end of every finished load. Set only through setMode, so it is not restored
     * after recreation.
     */
    private UpdateInterface updateSubTitleInterface;

    private TextView nothingToShow;

    private ExpandableListView expandableListView;
    private ListView listView;
    private TouristExpandableAdapter expandableListAdapter;

    private String subTitle;

    public enum Mode {
        FULL, FAVORITE, RETURN_EMPTY
    }

    /**
     * Restored from the saved state in onCreate. Read when a loader is created and when child
     * cursors are built.
     */
    private Mode mode = Mode.FULL;
    /**
     * Position of the expanded group, or -1 for none. Re-expanded after each reload so a refresh
     * keeps the open group.
     */
    private int currentOpenGroup = -1;
    /**
     * Item cursor held by the flat list. Kept so the next single-category load can close it when
     * it swaps in a new cursor.
     */
    private Cursor listChildCursor;

    /**
     * Returns this so it can be chained on a new instance. It must run before onActivityCreated
     * starts the loader, because onCreateLoader reads mode.
     */
    public TouristListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
        this.mode = mode;
        this.updateSubTitleInterface = updateSubTitleInterface;
        return this;
    }

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The enum was stored with putSerializable in onSaveInstanceState under the same key.
            mode = (Mode) savedInstanceState.get("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);

        nothingToShow = (TextView) view.findViewById(R.id.no_items);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);
        expandableListView.setGroupIndicator(null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(onItemClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id that update restarts, so a search or refresh replaces this
        // loader rather than adding another.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
    }

    /**
     * Gives accordion behaviour: clicking an open group closes it, and clicking a closed one
     * closes all others first.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandableListView.isGroupExpanded(groupPosition)) {
                expandableListView.collapseGroup(groupPosition);
                // getChildAt addresses the list's current child views and returns null where there
                // is none, hence the null checks.
                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                currentOpenGroup = -1;
            } else {
                currentOpenGroup = groupPosition;
                int count = expandableListView.getCount();
                // Collapses everything before opening the clicked group, which keeps
                // currentOpenGroup the only expanded group.
                for (int i = 0; i < count; i++) {
                    expandableListView.collapseGroup(i);
                    if (expandableListView.getChildAt(i) != null)
                        expandableListView.getChildAt(i).setSelected(false);
                }

                if (expandableListView.getChildAt(groupPosition) != null)
                    expandableListView.getChildAt(groupPosition).setEnabled(true);
                expandableListView.expandGroup(groupPosition);
                // Scrolls the newly opened group to the top of the list.
                expandableListView.setSelectionFromTop(groupPosition, 0);
            }
            // Returning true consumes the click, so the list's own toggle does not run and undo
            // the collapse or expand done above.
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Cursor group = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
            // The group cursor exposes the category id under the column "C._id", not "_id".
            int groupId = group.getInt(group.getColumnIndex("C._id"));
            startDetailsActivity((int) id, groupId, v);

            return false;
        }
    };

    /**
     * The title is copied from the host activity's intent. Because startActivityForResult is
     * called on the activity, request 10001 reports back to the activity, not to this fragment.
     */
    private void startDetailsActivity(int id, int groupId, View view) {
        Intent intent = new Intent(getActivity(), TouristInfoDetailsActivity.class)
                .putExtra("id", id)
                .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                .putExtra("group_id", groupId);

        getActivity().startActivityForResult(intent, 10001);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
            // Rows in the flat list carry their category in the "category" column. That value
            // becomes the group id for the details screen.
            int groupId = cursor.getInt(cursor.getColumnIndex("category"));
            startDetailsActivity((int) id, groupId, view);
        }
    };

    /**
     * The expandable adapter calls this for each category row. It reads that row's "_id" and
     * builds the item cursor through getChildCursor.
     */
    private TouristExpandableAdapter.ChildrenCursorListener childrenCursorListener = new TouristExpandableAdapter.ChildrenCursorListener() {
        @Override
        public Cursor getChildrenCursor(Cursor categoriesCursor) {
            return getChildCursor(categoriesCursor.getInt(categoriesCursor.getColumnIndex("_id")));
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            MyCursorLoader cursorLoader;

            // In FULL mode the tag sets and matching item ids are read here, while the loader is
            // built, and handed to the loader.
            if (mode == Mode.FULL) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                final Set<Integer> touristsTagsId;
                final Set<Integer> touristsExclusiveTags;
                final Set<Integer> touristsAndConditionalsTags;
                Set<Integer> ids;

                try {
                    // The three calls differ only in two boolean flags, giving the selected tags,
                    // the exclusive tags, and a third set used only in the empty check below.
                    touristsTagsId = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, false, null);
                    touristsExclusiveTags = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, true, null);
                    touristsAndConditionalsTags = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, false, false, false, true, null);
                    ids = dbHelper.getPreparedQueries().getItemsWithConditionalTags(15, Global.currentLanguage, touristsTagsId, touristsExclusiveTags);
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }

                // The filter counts as on when either tag set has entries; the subtitle is set to
                // the filter text or cleared to null.
                boolean filterOn = !touristsTagsId.isEmpty() || !touristsExclusiveTags.isEmpty();
                subTitle = filterOn ? getString(R.string.tags_filter_on) : null;

                Mode modeToUse = mode;

                if (filterOn) {
                    if (!touristsTagsId.isEmpty() && !touristsExclusiveTags.isEmpty()) {
                        // In this branch both sets are non-empty, so the condition reduces to ids
                        // being null or empty. For example, tags {3} and {7} with no matching
                        // items switches the mode to RETURN_EMPTY.
                        if (ids == null || ids.isEmpty() || touristsTagsId.isEmpty() || touristsExclusiveTags.isEmpty() && !touristsAndConditionalsTags.isEmpty()) {
                            modeToUse = Mode.RETURN_EMPTY;
                        }
                    } else {
                        if (ids == null || ids.isEmpty()) {
                            modeToUse = Mode.RETURN_EMPTY;
                        }
                    }
                }

                // The item ids restrict which categories the loader returns.
                cursorLoader = new MyCursorLoader(getActivity(), modeToUse, currentQuery, ids);
            } else {
                // FAVORITE and RETURN_EMPTY pass no id set, and the subtitle is left as it was.
                cursorLoader = new MyCursorLoader(getActivity(), mode, currentQuery, null);
            }

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // With exactly one category, its items are shown directly in the flat list instead of
            // as a single expandable group.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                setUseExpandableListView(false);
                Cursor childCursor = getChildCursor(cursor.getInt(cursor.getColumnIndex("_id")));
                TouristCursorAdapter mTouristsAdapter = new TouristCursorAdapter(getActivity(), childCursor);
                listView.setAdapter(mTouristsAdapter);
                // Closes the previous flat-list cursor unless it is the same object, then keeps
                // the new one so it can be closed next time.
                if (listChildCursor != null && listChildCursor != childCursor)
                    listChildCursor.close();
                listChildCursor = childCursor;
            } else {
                // The scroll position is captured before the adapter is replaced and restored by
                // setSelectionFromTop below.
                int index = expandableListView.getFirstVisiblePosition();
                View v = expandableListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                setUseExpandableListView(true);
                expandableListAdapter = new TouristExpandableAdapter(getActivity(), cursor, childrenCursorListener);
                expandableListView.setAdapter(expandableListAdapter);

                if (currentOpenGroup != -1)
                    expandableListView.expandGroup(currentOpenGroup);

                expandableListView.setSelectionFromTop(index, top);
            }

            // The "no items" text appears only when the category cursor is empty.
            nothingToShow.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);

            if (updateSubTitleInterface != null)
                updateSubTitleInterface.update();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * The parameter shadows the field of the same name, so the field is reached through this.
     */
    private void setUseExpandableListView(boolean expandableListView) {
        listView.setVisibility(expandableListView ? View.GONE : View.VISIBLE);
        this.expandableListView.setVisibility(expandableListView ? View.VISIBLE : View.GONE);
    }

    /**
     * FULL recomputes the selected and exclusive tag sets and their item ids on every call;
     * FAVORITE asks for favorites. RETURN_EMPTY matches no case, so it returns null.
     */
    private Cursor getChildCursor(int categoryId) {
        Cursor cursor = null;
        SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            switch (mode) {
                case FULL:
                    Set<Integer> touristsTagsId = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, false, null);
                    Set<Integer> touristsExclusiveTags = dbHelper.getPreparedQueries().tagsByActionType(15, null, null, 0, Global.currentLanguage, true, false, false, true, null);
                    Set<Integer> ids = dbHelper.getPreparedQueries().getItemsWithConditionalTags(15, Global.currentLanguage, touristsTagsId, touristsExclusiveTags);

                    cursor = dbHelper.getPreparedQueries().touristsByCategory(Global.currentLanguage, categoryId, ids, false, currentQuery);
                    break;
                case FAVORITE:
                    cursor = dbHelper.getPreparedQueries().touristsByCategory(Global.currentLanguage, categoryId, null, true, currentQuery);
                    break;
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return cursor;
    }

    public void update() {
        // Restarts only when the inherited activity field is set.
        if (activity != null) {
            getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
        }
    }

    /**
     * For example, "beton" becomes "%beton%", while null or "" clears the filter; either way the
     * loader restarts.
     */
    public void updateSearch(String currentQuery) {
        if (!TextUtils.isEmpty(currentQuery)) {
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    /**
     * Static, so it holds no fragment reference. Everything it needs is passed in the constructor,
     * and it opens its own database helper.
     */
    private static class MyCursorLoader extends CursorLoader {
        private Context context;
        private String currentQuery;
        private Mode mode;
        private Set<Integer> ids;

        public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
            super(context);
            this.context = context;
            this.mode = mode;
            this.currentQuery = currentQuery;
            this.ids = ids;
        }

        @Override
        public Cursor loadInBackground() {
            // loadInBackground runs off the main thread, so it takes a helper from
            // OpenHelperManager and releases it in finally rather than using the fragment's
            // helper.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // The favorite flag is true only in FAVORITE mode and the last flag only in
                // RETURN_EMPTY mode. ids is null unless FULL mode computed it.
                return dbHelper.getPreparedQueries().categoriesInTourists(Global.currentLanguage, new String[]{"localizedCategoryTitle"}, null, mode == Mode.FAVORITE, ids, currentQuery, mode == Mode.RETURN_EMPTY);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }

    /**
     * Set only when a FULL-mode loader is created. In other modes it keeps its last value, which
     * starts as null.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
