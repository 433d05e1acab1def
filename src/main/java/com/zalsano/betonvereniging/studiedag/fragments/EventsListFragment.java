/*
 * Shows events and their content pages in a pinned section list, grouped by start month or, in the
 * favourites mode, into downloads and favourites. The mode set through setData chooses both the
 * query and the section headers and is kept across recreation. onActivityCreated reads the list
 * header colour and events time zone from the database, then wraps an EventsCursorAdapter in a
 * SimpleSectionAdapter. In the filter mode the saved tags narrow the query and set the activity
 * subtitle, and update requeries and redraws the sections.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.EventsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class EventsListFragment extends BaseFragment {
    private Mode mode = Mode.FULL;
    /**
     * The sectionizers read columns by these aliases, e.g. "e_start", "c_start" and "isDownload",
     * so renaming an alias here needs the same change there.
     */
    private final String[] COLUMNS = new String[]{"E._id", "favorite", "isDownload", "E.code AS e_code", "E.startTime AS e_start", "E.endTime AS e_end", "E.image AS e_image", "EL.localizedPublicEventTitle AS e_title",
            "C.code AS c_code", "C.startTime AS c_start", "C.endTime AS c_end", "C.image AS c_image", "CL.localizedContentPageTitle AS c_title"};
    private PinnedSectionListView pinnedListView;
    private EventsCursorAdapter adapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private boolean showYear = true;
    private String subTitle;
    private int listHeaderColor;
    private String downloads;
    private String favorites;
    private String timeZone;

    private Sectionizer<Cursor> dateSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            try {
                // The event's start time is used first; when it is null or empty the content
                // page's start time is used instead.
                String dirtyStartTime = c.getString(c.getColumnIndex("e_start"));
                if (TextUtils.isEmpty(dirtyStartTime))
                    dirtyStartTime = c.getString(c.getColumnIndex("c_start"));


                Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);

                // The month label is formatted in the events time zone and the current language,
                // read when the section titles are built.
                String value = showYear ? DateUtils.getEventsMonthYearWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime) : DateUtils.getEventsMonthWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime);
                // Capitalises only the first letter, e.g. "mEI" becomes "Mei".
                return String.format("%s%s", value.substring(0, 1).toUpperCase(), value.substring(1).toLowerCase());
            } catch (ParseException e) {
                e.printStackTrace();
                // A start time that fails to parse puts the row under an empty section title
                // instead of breaking the list.
                return "";
            }
        }
    };

    private Sectionizer<Cursor> myEventsSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            // isDownload equal to 1 goes under the downloads header; any other value goes under
            // favourites.
            return c.getInt(c.getColumnIndex("isDownload")) == 1 ? downloads : favorites;
        }
    };

    public EventsListFragment setData(Mode mode) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);

        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        pinnedListView.setBackground(null);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));

        // In the filter mode an empty list means no items match the saved tags, so the empty view
        // says so.
        if (mode == Mode.FILTERS) {
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header labels are read before the adapter is built because myEventsSectionizer
        // returns them for every row.
        favorites = getString(R.string.tab_favorites);
        downloads = getString(R.string.tab_downloads);

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The colour and time zone are loaded before the adapter is built; dateSectionizer
            // formats with timeZone and the list shadow uses the colour.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, 0);
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }

        pinnedListView.setShadowColor(listHeaderColor);
        adapter = new EventsCursorAdapter(getActivity(), getCursor(), getActivity().getIntent().getStringExtra("title"));
        // The sectionizer is chosen once from the mode here, so changing the mode later does not
        // switch the grouping.
        sectionAdapter = new SimpleSectionAdapter<>(getActivity(), adapter, R.layout.list_header, R.id.title, mode == Mode.FAVORITES ? myEventsSectionizer : dateSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
    }

    @Override
    public void onDestroyView() {
        // Passing null closes the current cursor when the view goes away.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }

    private Cursor getCursor() {

        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedEventsItemsWithTagsIds = new HashSet<>();
            Set<Integer> savedContentPagesWithTagsIds = new HashSet<>();
            if (mode == Mode.FILTERS) {
                // The saved tag ids for two action types are collected; if both sets are empty the
                // filter is treated as off and the subtitle is cleared.
                savedEventsItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(27, null, null, -2, Global.currentLanguage, true, true, false);
                savedContentPagesWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(1003, null, null, -2, Global.currentLanguage, true, true, false);
                subTitle = savedEventsItemsWithTagsIds.isEmpty() && savedContentPagesWithTagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);
                activity.setSubTitle(subTitle);

                // No saved tags means no query at all; the null cursor shows the empty view with
                // the no-data-by-tag message.
                if (savedEventsItemsWithTagsIds.isEmpty() && savedContentPagesWithTagsIds.isEmpty())
                    return null;
            }

            // The tag id sets are passed only in the filter mode; the other modes get null for
            // both.
            return dbHelper.getPreparedQueries().getEvents(Global.currentLanguage, mode, mode == Mode.FILTERS ? savedEventsItemsWithTagsIds : null, mode == Mode.FILTERS ? savedContentPagesWithTagsIds : null, COLUMNS);
        } finally {
            if (dbHelper != null)
                releaseHelperInternal();
        }
    }

    public void update() {
        if (adapter != null) {
            adapter.changeCursor(getCursor());
            // The section adapter is notified so the headers are rebuilt for the new rows.
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null unless the filter mode found saved tags during the last query.
     */
    public String getSubTitle() {
        return subTitle;
    }

    public enum Mode {
        FULL,
        FAVORITES,
        PAST,
        FILTERS
    }
}
