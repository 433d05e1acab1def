/*
 * Shows one event's exhibitors in a list with pinned section headers. The list is narrowed by a
 * mode (all, favorites, selected tags or nearby beacons) and an optional search text, and is
 * grouped either by the first letter of the exhibitor title or by location title. getCursor builds
 * the query from mode, eventId, currentQuery and groupBy. update() swaps that cursor into the
 * exhibitor adapter and, in tag-filter mode, refreshes the tag list. Searching, regrouping, tag
 * changes and the beacon-tag task all end up calling update(). The mode and event id must be set
 * through setMode before the views are created, because onCreateView and onActivityCreated read
 * them, and they are carried across recreation in the saved-instance bundle.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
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
import com.zalsano.betonvereniging.studiedag.activities.ExhibitorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.ExhibitorsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.tasks.GetInBeaconTagsTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ExhibitorListFragment extends BaseFragment {

    /**
     * FILTERS limits rows to ids linked to the user's selected tags, NEARBY limits them to ids
     * from getNearBy(2) and also needs Bluetooth on, and FAVORITES passes the favorites flag to
     * the exhibitor query.
     */
    public static enum Mode {
        FULL,
        FAVORITES,
        FILTERS,
        NEARBY
    };

    /**
     * The chosen value decides both the column set handed to the query and which sectionizer
     * builds the headers.
     */
    private static enum GroupCriteria {
        COMPANY,
        LOCATIONS
    }

    /**
     * Column set used for company grouping; companySectionizer looks up "title" by name, so that
     * column must stay present.
     */
    private final String[] EXHIBITORS_COLUMNS = {
            "title",
            "_id",
            "favorite",
            "image",
            "localizedExhibitorBriefDescription",
            "localizedExhibitorFullDescription",
    };

    private final String[] LOCATIONS_WITH_EXHIBITORS = {

            "ILOC." + "title",
            "I." + "_id",
            String.format("I.%s", "favorite"),
            String.format("I.%s", "image"),
            String.format("ILOC.%s", "localizedExhibitorBriefDescription"),
            String.format("ILOC.%s", "localizedExhibitorFullDescription"),
            String.format("LLOC.%s", "localizedLocationTitle"),
    };

    private ExhibitorsCursorAdapter mExhibitorsAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private PinnedSectionListView pinnedListView;

    /**
     * Holds a SQL LIKE pattern such as "%beton%", or null when there is no search text.
     */
    private String currentQuery;
    private Mode mode = Mode.FULL;
    /**
     * Only assigned by getCursor in FILTERS mode; it is null otherwise unless an earlier filter
     * query set it.
     */
    private String subTitle;
    private GroupCriteria groupBy = GroupCriteria.COMPANY;
    private MenuItem menuSortCompany, menuSortLocations;

    private ListView tagsList;
    private TagsCursorAdapter tagsAdapter;
    private LinearLayout tagsContainer;
    private int eventId;
    private int listHeaderColor;

    /**
     * Returns this so it can be chained after construction; changing values later does not rebuild
     * an existing list until update() runs.
     */
    public ExhibitorListFragment setMode(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Keys match onSaveInstanceState, so a recreated fragment keeps its mode and event instead
        // of falling back to FULL and 0.
        if (savedInstanceState != null) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        if (mode == Mode.FILTERS) {
            // set description text to show that there are no results found by the tags that
            // user has chosen.
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        }
        if (mode == Mode.NEARBY) {
            // set empty view text.
            ((TextView) pinnedListView.getEmptyView()).
                    setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));
        }

        // The helper is released in finally, so a failing query still frees it; the tag panel is
        // shown only in filter mode when tags of action type 2 are visible for this event.
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            if (mode == Mode.FILTERS
                    && dbHelper.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                // The tag list's parent is the container that is hidden by default and made
                // visible here.
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);

                tagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper), 2, eventId, false, LFUtils.getInteractiveColor(dbHelper));
                tagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(tagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row id is narrowed to int and handed to the adapter, which toggles
                        // that tag and reports back through tagsListener.
                        tagsAdapter.clickOnItem(view, (int) id);
                    }
                });
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // first, get the list header color.
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The header color is fetched first because both the pinned shadow and every section
            // adapter built later take it as an argument.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        // set color to pinned list.
        pinnedListView.setShadowColor(listHeaderColor);

        // Grouping follows groupBy, which starts by company.
        mExhibitorsAdapter = new ExhibitorsCursorAdapter(getActivity(), getCursor());
        // updateGroupBy rebuilds this adapter with the same arguments, so any change to the header
        // layout or ids here must be mirrored there.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                groupBy == GroupCriteria.LOCATIONS ? locationsSectionizer : companySectionizer, listHeaderColor, R.id.divider, false);

        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    private GetInBeaconTagsTask getInBeaconTagsTask = null;

    /**
     * Drops the reference to any previous task without cancelling it, then starts a new one that
     * refreshes the list once the tags are loaded.
     */
    public void getInBeaconTags(boolean showProgress) {
        if (getInBeaconTagsTask != null) {
            getInBeaconTagsTask = null;
        }

        getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), showProgress) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // when tags loaded, we should update the list.
                if (ExhibitorListFragment.this.getActivity() != null
                        && !((Build.VERSION.SDK_INT > 16) && ExhibitorListFragment.this.getActivity().isDestroyed())
                        && !ExhibitorListFragment.this.getActivity().isFinishing()) {
                    ExhibitorListFragment.this.update();
                }
            }
        };
        getInBeaconTagsTask.execute();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The id is the adapter row id, which comes from the "_id" column. The title is
            // forwarded from the hosting activity's intent, and the flag tells the details screen
            // whether the list was tag-filtered.
            Intent intent = new Intent(getActivity(), ExhibitorDetailsActivity.class)
                    .putExtra("id", (int) id)
                    .putExtra("title", getActivity().getIntent().getStringExtra("title"))
                    .putExtra("filter_mode", mode == Mode.FILTERS);

            // On newer platforms the row's image view is shared with the details screen under the
            // name "image". Both branches use request code 10001, so the result goes to the
            // activity's onActivityResult.
            if (Build.VERSION.SDK_INT >= 16) {
                getActivity().startActivityForResult(intent, 10001,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                view.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(intent, 10001);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.action_sort).setVisible(true);
        // The refresh-nearby action is shown only in NEARBY mode, while sort is always offered.
        menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);

        menuSortCompany = menu.findItem(R.id.action_sort_company);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);

        // Checks the menu entry that matches the current grouping, so the menu reflects groupBy
        // when it is created.
        switch (groupBy) {
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
            case LOCATIONS:
                menuSortLocations.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_sort_company:
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            case R.id.action_sort_locations:
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            default:
                // Items other than the two sort choices are passed to the superclass, which
                // decides the returned flag.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns null without querying when FILTERS mode has no selected tags, or when NEARBY mode
     * has no ids or Bluetooth is off.
     */
    private Cursor getCursor() {
        Cursor cursor = null;
        final SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            Set<Integer> nearByIds = null;
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(2, null, null, eventId, Global.currentLanguage, true, true, false);

                // For example, two selected tags give the "filter on" subtitle, while none clears
                // it and ends the query early.
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if (savedItemsWithTagsIds.isEmpty()) {
                    return cursor;
                }
            }
            if (mode == Mode.NEARBY) {
                nearByIds = dbHelper.getPreparedQueries().getNearBy(2);
                // Returning early still runs the finally block, so the helper is released on the
                // empty paths too.
                if (nearByIds.isEmpty() || !isBluetoothEnabled()) {
                    return cursor;
                }
            }

            // ids remains null in FULL and FAVORITES modes.
            Set<Integer> ids = null;
            if (mode == Mode.FILTERS) {
                ids = savedItemsWithTagsIds;
            } else if (mode == Mode.NEARBY) {
                ids = nearByIds;
            }

            // The location flag and the column set both follow groupBy, so the cursor shape always
            // matches the sectionizer chosen for the same grouping.
            cursor = dbHelper.getPreparedQueries().getExhibitors(Global.currentLanguage,
                    eventId,
                    mode == Mode.FAVORITES,
                    ids,
                    currentQuery,
                    groupBy == GroupCriteria.LOCATIONS,
                    groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_EXHIBITORS : EXHIBITORS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return cursor;
    }

    /**
     * Collects the tag ids of action type 2 for this event, then loads those tags with
     * TagModel.COLUMNS; the caller owns the helper and releases it.
     */
    private Cursor getTagsCursor(SQLiteDataHelper dbHelper) {
        final Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(2, null, null, eventId, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(2, Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.COLUMNS);
    }

    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String title = instance.getString(instance.getColumnIndex("title"));
            // Example: "beton" gives "B" and "Acme" gives "A", so titles are grouped by their
            // uppercased first letter; an empty title falls into a "" section.
            return (title.length() > 0) ? String.valueOf(Character.toUpperCase(title.charAt(0))) : "";
        }
    };

    private Sectionizer<Cursor> locationsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String locTitle = null;
            // Only the location column set has more than six columns. With the company column set
            // this yields "" for every row instead of reading outside the cursor.
            if (instance.getColumnCount() > 6) {
                locTitle = instance.getString(6);
            }
            if (TextUtils.isEmpty(locTitle)) {
                locTitle = "";
            }
            return locTitle;
        }
    };

    /**
     * Does nothing before onActivityCreated has built the adapter. Otherwise it re-queries with
     * the current mode, search text and grouping.
     */
    public void update() {
        if (mExhibitorsAdapter != null) {
            mExhibitorsAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();

            if (mode == Mode.FILTERS) {
                final SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    if (tagsAdapter != null
                            && dbHelper.getPreparedQueries().tagsIsVisible(2, eventId, Global.currentLanguage, false)) {
                        // The tag list is refreshed only if the panel was set up in onCreateView
                        // and tags are still visible.
                        tagsAdapter.changeCursor(getTagsCursor(dbHelper));
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            }
        }
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Wraps the text for substring matching, so "beton" becomes "%beton%"; null or empty
            // text removes the filter.
            currentQuery = "%" + query + "%";
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing when the criteria are unchanged or the list is not built. A new section adapter
     * is needed because the sectionizer is fixed at construction, and the closing update() queries
     * once more with the new grouping.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (mExhibitorsAdapter != null) {
            // save criteria.
            if (groupBy != criteria) {
                groupBy = criteria;

                // swap cursor
                mExhibitorsAdapter.changeCursor(getCursor());
                // update section adapter.
                switch (criteria) {
                    case COMPANY:
                        menuSortCompany.setChecked(true);
                        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                                companySectionizer, listHeaderColor, R.id.divider, false);
                        break;
                    case LOCATIONS:
                        menuSortLocations.setChecked(true);
                        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mExhibitorsAdapter, R.layout.list_header, R.id.title,
                                locationsSectionizer, listHeaderColor, R.id.divider, false);
                        break;
                }

                // resetting pinned list view.
                pinnedListView.setAdapter(sectionAdapter);
                update();
            }
        }
    }

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            // Re-queries first, because getCursor recomputes subTitle, and then pushes that
            // subtitle to the host, which this cast requires to be a BaseActivity.
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    private boolean isBluetoothEnabled() {
        // A device without Bluetooth has no default adapter (null), and that is treated the same
        // as Bluetooth being off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
}
