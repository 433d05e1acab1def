/*
 * Shows the speakers of one event in a list with pinned section headers, grouped by the first
 * letter of either the full name or the company, and opens a details screen on tap.
 * onActivityCreated builds a SpeakersCursorAdapter from getCursor and wraps it in a
 * SimpleSectionAdapter, whose sectionizer has to match the SQL order held in sortOrder. In FILTERS
 * mode a tag list is also shown. Toggling a tag, searching and switching the grouping all end in
 * update, which re-queries and swaps the cursor. mode and eventId come from setData and are kept
 * across recreation through the saved instance state.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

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
import com.zalsano.betonvereniging.studiedag.activities.SpeakerDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.SpeakersCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;

import java.util.Set;

public class SpeakersListFragment extends BaseFragment {

    private PinnedSectionListView pinnedListView;
    private ListView tagsList;
    private SpeakersCursorAdapter mSpeakersAdapter;
    /**
     * Wraps mSpeakersAdapter to insert header rows; a new one is built whenever the grouping
     * changes.
     */
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private TagsCursorAdapter mTagsAdapter;
    /**
     * Search filter with '%' on both sides, or null when there is no search; only updateSearch
     * writes it.
     */
    private String currentQuery;
    /**
     * ORDER BY text handed to getSpeakers; it must agree with the active sectionizer so that rows
     * with the same section title come out next to each other.
     */
    private String sortOrder;
    /**
     * Only written in FILTERS mode, by getCursor, and then read by tagsListener and getSubTitle.
     */
    private String subTitle;

    /**
     * Set through setData before the fragment is attached; FULL when setData is never called.
     */
    private Mode mode = Mode.FULL;
    private int eventId;
    private int listHeaderColor;

    private GroupCriteria groupBy = GroupCriteria.NAME;
    private MenuItem menuSortName;
    private MenuItem menuSortCompany;

    /**
     * Columns requested from getSpeakers. The sectionizers read localizedSpeakerFullName and
     * company, and _id is the column Android cursor adapters use as the item id that opens the
     * details screen.
     */
    private final String[] SPEAKERS_COLUMNS = {
            "_id",
            "localizedSpeakerFirstName",
            "localizedSpeakerFullName",
            "localizedSpeakerBriefDescription",
            "image",
            "company",
            "insertion",
            "nameTitle",
            "favorite",
            "position"};

    /**
     * COLLATE LOCALIZED is Android's locale-aware SQLite collation; rows sort by full name, and
     * first name breaks ties.
     */
    private final String SORT_BY_NAME =
            String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
                    "localizedSpeakerFullName",
                    "localizedSpeakerFirstName");

    // Speakers without a company are listed last
    private final String SORT_BY_COMPANY =
            String.format("CASE WHEN (%1$s IS NULL  or %1$s = '') THEN 2 ELSE 1 END ASC, %1$s COLLATE LOCALIZED, %2$s COLLATE LOCALIZED, %3$s COLLATE LOCALIZED",
                    "company",
                    "localizedSpeakerFullName",
                    "localizedSpeakerFirstName");

    /**
     * Opens SpeakerDetailsActivity for the tapped row, narrowing the row id l to int and passing
     * on the filter flag and the host activity's own title extra. startActivityForResult is called
     * on the activity, not on the fragment, so request code 10001 comes back to the activity.
     */
    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), SpeakerDetailsActivity.class)
                            .putExtra("id", (int) l)
                            .putExtra("filter_mode", mode == Mode.FILTERS)
                            .putExtra("title", getActivity().getIntent().getStringExtra("title"));
                    // The shared-element transition is only requested from Jelly Bean up; the
                    // tapped row's image view is the shared element, named "image".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getActivity().startActivityForResult(intent, 10001,
                                ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
                    } else {
                        getActivity().startActivityForResult(intent, 10001);
                    }
                }
            };

    /**
     * The section title is the upper-cased first character of the full name, e.g. "van Dijk" gives
     * "V". A null or empty name gives an empty title. It is only consistent when rows are sorted
     * by SORT_BY_NAME.
     */
    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndex("localizedSpeakerFullName"));
            return TextUtils.isEmpty(title) ? "" : String.valueOf(title.charAt(0)).toUpperCase();
        }
    };

    /**
     * Same rule applied to company. Rows with a null or empty company get an empty title, and
     * SORT_BY_COMPANY puts them last, so they form one trailing section: companies Acme, Bouw and
     * '' give sections A, B, then ''.
     */
    private Sectionizer<Cursor> companySectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor cursor) {
            String company = cursor.getString(cursor.getColumnIndex("company"));
            return TextUtils.isEmpty(company) ? "" : String.valueOf(company.charAt(0)).toUpperCase();
        }
    };

    /**
     * Runs after the tags adapter toggles a tag. update re-queries and recomputes subTitle in the
     * process, and only then is the subtitle pushed to the host, which is cast to BaseActivity.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    /**
     * Fluent setter used before the fragment is added; onCreate overwrites both values when state
     * is restored.
     */
    public SpeakersListFragment setData(Mode mode, int eventId) {
        this.mode = mode;
        this.eventId = eventId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores mode and eventId after recreation; on a fresh start the values from setData are
        // kept.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.get("mode");
            eventId = savedInstanceState.getInt("event_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode is an enum and therefore Serializable, which is what lets it go into the bundle.
        outState.putSerializable("mode", mode);
        outState.putInt("event_id", eventId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        // In FILTERS mode an empty list means no speaker matches the selected tags, so the empty
        // text says that instead.
        if (mode == Mode.FILTERS) {
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        }
        tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The tag bar appears only in FILTERS mode and only when tagsIsVisible allows it.
            // Otherwise mTagsAdapter stays null, and update then never touches tags.
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false)) {
                ((LinearLayout) tagsList.getParent()).setVisibility(View.VISIBLE);
                mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper),
                        4, eventId, false, LFUtils.getInteractiveColor(dbHelper));
                mTagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(mTagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tags adapter applies the toggle itself and reports back through
                        // tagsListener.
                        mTagsAdapter.clickOnItem(view, (int) l);
                    }
                });
            }
            // The header color is read while the helper is still held; the finally block releases
            // the helper on every path, including when a query throws.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, eventId);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // Grouping follows groupBy, which starts by name. sortOrder must be set before getCursor runs.
        sortOrder = groupBy == GroupCriteria.COMPANY ? SORT_BY_COMPANY : SORT_BY_NAME;
        // getCursor takes and releases its own helper, which is why it runs only after the helper
        // above has been released.
        mSpeakersAdapter = new SpeakersCursorAdapter(getActivity(), getCursor());
        sectionAdapter =
                new SimpleSectionAdapter<>(getActivity(), mSpeakersAdapter,
                        R.layout.list_header, R.id.title,
                        groupBy == GroupCriteria.COMPANY ? companySectionizer : alphabetSectionizer,
                        listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort action is always shown here. The checked sub-item is taken from groupBy so it
        // matches the current grouping whenever the menu is rebuilt.
        menu.findItem(R.id.action_sort).setVisible(true);
        menuSortName = menu.findItem(R.id.action_sort_name);
        menuSortCompany = menu.findItem(R.id.action_sort_company);
        switch (groupBy) {
            case NAME: {
                menuSortName.setChecked(true);
                break;
            }
            case COMPANY: {
                menuSortCompany.setChecked(true);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two sort items are consumed here; any other item goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_sort_company: {
                updateGroupBy(GroupCriteria.COMPANY);
                break;
            }
            case R.id.action_sort_name: {
                updateGroupBy(GroupCriteria.NAME);
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns null in FILTERS mode when no tags are saved, which leaves the list empty and shows
     * the empty view. Otherwise it queries the speakers of eventId in the current language. The
     * third argument is true only in FAVORITES mode, the tag ids are passed only in FILTERS mode,
     * and currentQuery and sortOrder apply in every mode.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(4, null, null, eventId, Global.currentLanguage, true, true, false);
                // The subtitle tracks whether any tag filter is active: one or more saved tags
                // give the tags_filter_on text, and none gives null.
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }

            return dbHelper.getPreparedQueries().getSpeakers(Global.currentLanguage,
                    eventId, mode == Mode.FAVORITES,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery,
                    sortOrder,
                    SPEAKERS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * First collects the tag ids for this event, then loads those tags as rows with
     * TagModel.COLUMNS. The caller holds the helper and releases it.
     */
    private Cursor getTagsCursor(final SQLiteDataHelper dbHelper) {
        Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(4,
                null, null, eventId, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(4,
                Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.COLUMNS);
    }

    /**
     * Does nothing until onActivityCreated has built the adapters. After the cursor is swapped,
     * notifying the section adapter makes it work out the header positions again for the new rows.
     */
    public void update() {
        if (mSpeakersAdapter != null) {
            mSpeakersAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
            if (mode == Mode.FILTERS) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    // The tag rows are reloaded as well, so their state follows the tags saved
                    // most recently.
                    if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(4, eventId, Global.currentLanguage, false)) {
                        mTagsAdapter.changeCursor(getTagsCursor(dbHelper));
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
            }
        }
    }

    /**
     * For example "jan" becomes "%jan%", the pattern form of a SQL LIKE substring match; null or
     * empty input clears the search.
     */
    public void updateSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            currentQuery = '%' + query + '%';
        } else {
            currentQuery = null;
        }
        update();
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Does nothing if the grouping is already the requested one. A new section adapter is built
     * around the same speakers adapter with the matching sectionizer. sortOrder is switched before
     * update so the re-queried rows are ordered by the same key the headers use; otherwise equal
     * titles could be split apart, as in A, B, A.
     */
    private void updateGroupBy(GroupCriteria group) {
        if (groupBy != group) {
            groupBy = group;
            switch (group) {
                case NAME: {
                    menuSortName.setChecked(true);
                    sortOrder = SORT_BY_NAME;
                    sectionAdapter =
                            new SimpleSectionAdapter<>(getActivity(), mSpeakersAdapter,
                                    R.layout.list_header, R.id.title,
                                    alphabetSectionizer, listHeaderColor, R.id.divider, false);
                    break;
                }
                case COMPANY: {
                    menuSortCompany.setChecked(true);
                    sortOrder = SORT_BY_COMPANY;
                    sectionAdapter =
                            new SimpleSectionAdapter<>(getActivity(), mSpeakersAdapter,
                                    R.layout.list_header, R.id.title,
                                    companySectionizer, listHeaderColor, R.id.divider, false);
                    break;
                }
            }
            // The new section adapter is attached before update, which then calls
            // notifyDataSetChanged on it.
            pinnedListView.setAdapter(sectionAdapter);
            update();
        }
    }

    /**
     * Public so that callers can pass it to setData.
     */
    public enum Mode {
        FULL,
        FAVORITES,
        FILTERS
    }

    private enum GroupCriteria {
        NAME,
        COMPANY
    }
}
