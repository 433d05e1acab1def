/*
 * Shows novelties from the local database in a plain list through a NoveltyCursorAdapter,
 * narrowing the query by the fragment's Mode and by an optional search text. The mode comes from
 * setMode before the fragment is created and survives recreation through the saved-state Bundle.
 * onCreateView inflates the layout and, in FILTERS mode, may add a tag list whose listener re-runs
 * the query. onActivityCreated fixes the sort order, builds the adapter and refreshes it. Every
 * refresh goes through getCursor, which acquires and releases the database helper around each
 * query, and update then swaps the adapter's cursor.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.NoveltyDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.NoveltyCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.Set;

/**
 * A list of novelties, optionally filtered by favorites, visited state or tags.
 */
public class NoveltyListFragment extends BaseFragment {

    /**
     * Projection handed to getNovelties; keep "_id", because the click listener turns each row id
     * into the novelty id sent to the details screen.
     */
    private final String[] COLUMNS = {"_id", "briefDescription", "fullDescription", "image", "favorite", "title",
            "visited", "n_sequence"};

    /**
     * Sort choice that onCreateOptionsMenu uses to tick the matching menu item; only NAME assigns
     * a sort order in updateGroupBy.
     */
    private enum GroupCriteria {
        NAME, COMPANY;
    }

    /**
     * FAVORITES sets the favorites flag of getNovelties, VISITED passes true as the visited
     * argument, FILTERS passes the saved tag ids, and FULL adds no constraint.
     */
    public enum Mode {
        FULL, FAVORITES, FILTERS, VISITED;
    }

    /**
     * Builds "n_sequence, LOWER(title) COLLATE UNICODE": rows sort by sequence first and ties by
     * case-insensitive title, so with equal n_sequence "Asfalt" comes before "beton".
     */
    private final String SORT_BY_ORDER_AND_NAME = String.format("%s, LOWER(%s) COLLATE UNICODE",
            "n_sequence",
            "title"
    );
    private NoveltyCursorAdapter mNoveltiesAdapter;
    private ListView listView;

    private LinearLayout tagsContainer;
    private ListView tagsList;
    /**
     * LIKE pattern built by updateSearch, or null when there is no search text.
     */
    private String currentQuery;
    /**
     * Stays null until onActivityCreated assigns it, and getCursor reads it, so no query should
     * run before then.
     */
    private String sortOrder;
    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private MenuItem menuSortName;
    private String subTitle;

    /**
     * Returns this for chaining; call it before onCreateView reads the mode, because onCreate
     * replaces it with the saved value when the fragment is recreated.
     */
    public NoveltyListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
           mode = (Mode) savedInstanceState.get("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);

        // getCursor returns null in FILTERS mode when no tags are saved, and the list then relies
        // on this empty view to explain the blank screen.
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        if (mode == Mode.FILTERS) {
            TextView emptyText = (TextView) v.findViewById(R.id.empty_view);
            emptyText.setText(getString(R.string.no_data_by_tag));
        }

        // The helper is released in the finally block, so it is given back even when one of the
        // tag queries throws.
        SQLiteDataHelper dbHelper = getHelperInternal();

        try {
            // The tag panel appears only in FILTERS mode and only when tagsIsVisible agrees, using
            // the same value 13 that getCursor passes for novelties.
            if (mode == Mode.FILTERS &&
                    dbHelper.getPreparedQueries()
                    .tagsIsVisible(13, 0, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                // The container is the tag list's parent layout; outside this branch it keeps
                // whatever visibility the layout gives it.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);

                // Two steps: the tag ids are collected first, then tagsByIds loads those tags'
                // rows as the adapter's cursor.
                Set<Integer> tagsIds = dbHelper.getPreparedQueries()
                        .tagsByActionType(13, null, null, 0,
                                Global.currentLanguage, false, false,
                                false);

                final TagsCursorAdapter tagAdapter = new TagsCursorAdapter(getActivity(),
                        dbHelper.getPreparedQueries()
                        .tagsByIds(13, Global.currentLanguage, tagsIds, -1,
                                false, false, false, false, TagModel.COLUMNS),
                        13, -1, false, LFUtils.getInteractiveColor(dbHelper));
                // When the user changes the tag selection the adapter calls tagsListener, which
                // re-runs the novelty query.
                tagAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Forwards the tap, with the row id as the tag id, to the adapter, which
                        // owns the selection state.
                        tagAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sortOrder = SORT_BY_ORDER_AND_NAME;

        // getCursor runs here before mNoveltiesAdapter points at the new adapter, so the new
        // adapter gets no novelty order from it; the update() below queries again and sets that
        // order.
        mNoveltiesAdapter = new NoveltyCursorAdapter(getActivity(), getCursor());

        listView.setAdapter(mNoveltiesAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        update();
    }

    @Override
    public void onDestroyView() {
        // Hands the adapter a null cursor so it lets go of the query result when the view is
        // destroyed.
        if (mNoveltiesAdapter != null)
            mNoveltiesAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the row id as an int and copies the "title" extra from the hosting activity's
            // own intent.
            final Intent intent = new Intent(getActivity(), NoveltyDetailsActivity.class)
                    .putExtra("id", (int)id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"));
            // On Jelly Bean and later the row's image view is shared with the details screen under
            // the name "image"; the result goes to the activity's onActivityResult, since the
            // activity starts it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image");
                getActivity().startActivityForResult(intent, 10001, options.toBundle());
            } else {
                getActivity().startActivityForResult(intent, 10001);
            }
         }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept in a field because updateGroupBy ticks it later.
        menuSortName = menu.findItem(R.id.action_sort_name);
        MenuItem menuSortCompany = menu.findItem(R.id.action_sort_company);

        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items are handled here and report true; every other id falls through to the
        // superclass.
        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    /**
     * Section title is the upper-cased first character of the title, e.g. "beton" gives "B"; a
     * null or empty title gives "".
     */
    private Sectionizer<Cursor> alphabetSectionizer =  new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String title = c.getString(c.getColumnIndex("title"));
            return TextUtils.isEmpty(title) ? "" : String.valueOf(title.charAt(0)).toUpperCase();
        }
    };

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();

            // update() runs first because its getCursor call recomputes subTitle, so the activity
            // shows the value matching the new tag selection.
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setSubTitle(subTitle);
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;

            // The saved tag selection decides the result: an empty set clears the subtitle and
            // returns no cursor at all instead of an unfiltered list.
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries()
                        .tagsByActionType(13, null, null, 0, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if (savedItemsWithTagsIds.isEmpty())
                    return null;
            }

            // The order is pushed only when an adapter exists, so the first call from
            // onActivityCreated skips it.
            if (mNoveltiesAdapter != null) {
                mNoveltiesAdapter.setAvailableNoveltyOrder(dbHelper.getPreparedQueries()
                        .getAvailableNoveltyOrder(Global.currentLanguage));
            }

            // VISITED passes true as the visited argument and every other mode passes null; only
            // FILTERS passes the tag set.
            return dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage, mode == Mode.FAVORITES,
                    mode == Mode.VISITED ? true : null,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, sortOrder, COLUMNS);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    /**
     * Does nothing before onActivityCreated builds the adapter, so an earlier updateSearch only
     * stores the query.
     */
    public void update() {
        if (mNoveltiesAdapter != null)
            mNoveltiesAdapter.changeCursor(getCursor());
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Wraps the text in percent signs, e.g. "beton" becomes "%beton%", the form of a SQL
            // LIKE contains-pattern; null or empty text clears the search.
            currentQuery = String.format("%%%s%%", query);
        } else {
            currentQuery = null;
        }
        update();
    }

    /**
     * Null until getCursor has run in FILTERS mode with at least one saved tag.
     */
    public String getSubTitle(){
        return subTitle;
    }

    /**
     * Does nothing when the criterion is unchanged; otherwise it stores it, applies the NAME
     * settings when NAME is chosen, and re-queries.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_ORDER_AND_NAME;
                    break;
            }

            update();
        }
    }
}
