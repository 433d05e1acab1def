/*
 * Lists the participants of one event in a pinned-section list, with header rows chosen by a
 * Sectionizer that matches the current sort. setData supplies the mode and event id before
 * creation, and both are kept in the saved-state Bundle. onActivityCreated reads the header
 * colour, queries the first cursor and wraps the cursor adapter in a SimpleSectionAdapter. A sort
 * menu choice swaps the sort order and the sectionizer together, installs a new section adapter
 * and re-queries. getCursor applies the favorites or saved-tag filter and the search text,
 * acquiring and releasing the database helper around each query.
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
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.ParticipantsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class ParticipantsListFragment extends BaseFragment {

    /**
     * Projection for getParticipants; the three sectionizers look up full name, first name and
     * company by name, so those columns must stay in this list.
     */
    private final String[] COLUMNS = {"_id",
            "localizedParticipantFirstName",
            "localizedParticipantFullName",
            "localizedParticipantBriefDescription",
            "image", "company", "insertion", "nameTitle", "favorite", "position"};

    /**
     * Each value pairs, in updateGroupBy, a sort string with a sectionizer and a checked menu
     * item.
     */
    private enum GroupCriteria {
        NAME, FIRST_NAME, COMPANY
    }

    public enum Mode {
        FULL, FAVORITES, FILTERS
    }

    /**
     * Stays 0 when setData is never called; it selects the event in getParticipants and the header
     * colour.
     */
    private int eventId;
    /**
     * Orders by full name, then first name, both with the LOCALIZED collation that follows the
     * device locale.
     */
    private final String SORT_BY_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
            "localizedParticipantFullName"
            , "localizedParticipantFirstName");
    /**
     * The reverse of SORT_BY_NAME: first name first, with full name breaking ties.
     */
    private final String SORT_BY_FIST_NAME = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
            "localizedParticipantFirstName"
            , "localizedParticipantFullName");
    /**
     * The CASE gives 2 to rows with a null or empty company and 1 to the rest, so companies "B",
     * "" and "A" come out A, B, then the blank one; full and first name break ties.
     */
    private final String SORT_BY_COMPANY = String.format("CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s COLLATE LOCALIZED, %3$s COLLATE LOCALIZED",
            "company"
            , "localizedParticipantFullName"
            , "localizedParticipantFirstName");
    private ParticipantsCursorAdapter mParticipantsAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private PinnedSectionListView pinnedListView;
    private String currentQuery;
    private String sortOrder;
    private Mode mode = Mode.FULL;
    private GroupCriteria groupBy = GroupCriteria.NAME;
    private MenuItem menuSortName;
    private MenuItem menuSortFirstName;
    private String subTitle;
    /**
     * Read once in onActivityCreated and reused for the shadow and for every section adapter that
     * updateGroupBy creates.
     */
    private int listHeaderColor;

    /**
     * Returns this for chaining; call it before onCreateView, which reads the mode.
     */
    public ParticipantsListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored, so a recreated fragment keeps its filter
            // and event.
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
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        // In FILTERS mode an empty list means no participant matched the chosen tags, so the empty
        // view says that.
        if(mode == Mode.FILTERS) {
            TextView emptyText = (TextView) v.findViewById(R.id.empty_view);
            emptyText.setText(getString(R.string.no_data_by_tag));
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper serves only to look up the header colour for this event and is released right
        // after.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }

        pinnedListView.setShadowColor(listHeaderColor);

        // Set before getCursor, and it matches the starting groupBy NAME and the
        // alphabetSectionizer used below.
        sortOrder = SORT_BY_NAME;

        mParticipantsAdapter = new ParticipantsCursorAdapter(getActivity(), getCursor());

        // The list shows this wrapper, which adds header rows built by the sectionizer on top of
        // the participant rows.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), mParticipantsAdapter,
                R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);

        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        if (mParticipantsAdapter != null)
            mParticipantsAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Sends the row id rather than the position as the participant id, since positions
            // come from the section adapter; "filter_mode" tells the details screen whether tag
            // filtering is on.
            final Intent intent = new Intent(getActivity(), ParticipantDetailsActivity.class)
                    .putExtra("id", (int)id)
                    .putExtra("filter_mode", mode == Mode.FILTERS).putExtra("title", getActivity().getIntent().getStringExtra("title"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image");
                getActivity().startActivityForResult(intent, 10001, options.toBundle());
            } else {
                getActivity().startActivityForResult(intent, 10001);
            }
         }
    };

    private MenuItem menuSortCompany;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Shows the sort menu, which this fragment drives through the three items below.
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortFirstName = menu.findItem(R.id.action_sort_first_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);

        // Restores the tick for the current criterion when the menu is rebuilt.
        switch (groupBy) {
            case NAME:
                menuSortName.setChecked(true);
                break;
            case FIRST_NAME:
                menuSortFirstName.setChecked(true);
                break;
            case COMPANY:
                menuSortCompany.setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                updateGroupBy(GroupCriteria.NAME);
                break;
            case R.id.action_sort_first_name:
                updateGroupBy(GroupCriteria.FIRST_NAME);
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
     * Header is the upper-cased first character of the full name, e.g. "van Dijk" gives "V"; empty
     * or null gives "".
     */
    private Sectionizer<Cursor> alphabetSectionizer =  new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String lastName = c.getString(c.getColumnIndex("localizedParticipantFullName"));
            return TextUtils.isEmpty(lastName) ? "" : String.valueOf(lastName.charAt(0)).toUpperCase();
        }
    };

    /**
     * Same rule applied to the first name, matching SORT_BY_FIST_NAME.
     */
    private Sectionizer<Cursor> firstNameSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String firstName = c.getString(c.getColumnIndex("localizedParticipantFirstName"));
            return TextUtils.isEmpty(firstName) ? "" : String.valueOf(firstName.charAt(0)).toUpperCase();
        }
    };

    /**
     * Same rule applied to the company; blank companies all share the "" header, and
     * SORT_BY_COMPANY places them last.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            String company = c.getString(c.getColumnIndex("company"));

            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    /**
     * In FILTERS mode an empty saved-tag set only clears the subtitle; the empty set is still
     * passed to getParticipants.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;

            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries()
                        .tagsByActionType(14, null, null, 0,
                                Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
            }

            return dbHelper.getPreparedQueries().getParticipants(Global.currentLanguage, eventId,
                    mode == Mode.FAVORITES, mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery, sortOrder, COLUMNS);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * After the cursor swap the wrapping section adapter is notified so it refreshes its own rows
     * and headers.
     */
    public void update() {
        if (mParticipantsAdapter != null) {
            mParticipantsAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = String.format("%%%s%%", query);
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle(){
        return subTitle;
    }

    /**
     * Each branch ticks its menu item and sets a matching sort order and a new section adapter, so
     * headers always follow the sort key.
     */
    private void updateGroupBy(GroupCriteria criteria) {
        if (groupBy != criteria) {
            groupBy = criteria;
            switch (criteria) {
                case NAME:
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
                    break;
                case FIRST_NAME:
                    menuSortFirstName.setChecked(true);
                    sortOrder = SORT_BY_FIST_NAME;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, firstNameSectionizer, listHeaderColor, R.id.divider, false);
                    break;
                case COMPANY:
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter = new SimpleSectionAdapter<>(getActivity(), mParticipantsAdapter,
                            R.layout.list_header, R.id.title, companySectionizer, listHeaderColor, R.id.divider, false);
                    break;
            }

            // The new wrapper is installed before update(), so the notify in update reaches the
            // adapter the list is showing.
            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }
}
