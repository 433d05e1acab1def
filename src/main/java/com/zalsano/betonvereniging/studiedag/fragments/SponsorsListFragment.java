/*
 * Lists sponsors in the current language and opens a details screen on tap; the list can be
 * filtered by saved tags and by a search text. The grouping choice switches the query between
 * plain sponsor columns and a column set with table-alias prefixes that also carries each
 * sponsor's location title. onCreateView builds the tag bar in FILTERS mode and onActivityCreated
 * attaches the sponsors adapter. Toggling a tag, searching and regrouping all go through update,
 * which re-queries with getCursor. Only mode is saved across recreation, so groupBy and the search
 * start again from their defaults.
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
import com.zalsano.betonvereniging.studiedag.activities.SponsorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.SponsorsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SponsorsListFragment extends BaseFragment {

    private ListView listView;
    private LinearLayout tagsContainer;
    private ListView tagsList;
    private SponsorsCursorAdapter mSponsorsAdapter;
    private TagsCursorAdapter mTagsAdapter;
    private String currentQuery;
    private String subTitle;
    private Mode mode = Mode.FULL;
    /**
     * Read by getCursor to choose between the plain and the location column sets and to set the
     * location flag.
     */
    private GroupCriteria groupBy = GroupCriteria.TITLE;
    private MenuItem menuSortTitle;
    private MenuItem menuSortLocations;

    /**
     * Unprefixed columns used for the plain sponsor query.
     */
    private static String[] SPONSORS_COLUMNS = {
            "localizedSponsorTitle",
            "_id",
            "image",
            "localizedSponsorBriefDescription",
            "localizedSponsorFullDescription"};

    private final String[] LOCATIONS_WITH_SPONSORS = {
            String.format("ILOC.%s", "localizedSponsorTitle"),
            String.format("I.%s", "_id"),
            String.format("I.%s", "image"),
            String.format("ILOC.%s", "localizedSponsorBriefDescription"),
            String.format("ILOC.%s", "localizedSponsorFullDescription"),
            String.format("LLOC.%s", "localizedLocationTitle")};

    /**
     * Opens SponsorDetailsActivity with the tapped row id as an int and whether filtering is on;
     * unlike the speakers list, no title is forwarded. The same Jelly Bean split decides whether
     * the image is used as a shared-element transition.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent(getActivity(), SponsorDetailsActivity.class)
                    .putExtra("id", (int) l)
                    .putExtra("filter_mode", mode == Mode.FILTERS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().startActivityForResult(intent, 10001,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
            } else {
                getActivity().startActivityForResult(intent, 10001);
            }
        }
    };

    /**
     * Refreshes the list when a tag toggles, then pushes the subTitle that getCursor has just
     * computed to the host BaseActivity.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            update();
            ((BaseActivity) getActivity()).setSubTitle(subTitle);
        }
    };

    /**
     * Fluent setter used before the fragment is attached; onCreate overrides it from saved state.
     */
    public SponsorsListFragment setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only mode is restored; groupBy and currentQuery return to their defaults.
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
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.list_activity_with_tags, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        if (mode == Mode.FILTERS) {
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        }
        // The tag bar is set up here, not in onActivityCreated. tagsList, tagsContainer and
        // mTagsAdapter stay null outside FILTERS mode or when tags are hidden, and update checks
        // mTagsAdapter for that.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            if (mode == Mode.FILTERS && dbHelper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false)) {
                tagsList = (ListView) v.findViewById(R.id.search_by_tags_list);
                tagsContainer = (LinearLayout) tagsList.getParent();
                tagsContainer.setVisibility(View.VISIBLE);
                mTagsAdapter = new TagsCursorAdapter(getActivity(), getTagsCursor(dbHelper),
                        6, -1, false, LFUtils.getInteractiveColor(dbHelper));
                mTagsAdapter.setListener(tagsListener);
                tagsList.setAdapter(mTagsAdapter);
                tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        mTagsAdapter.clickOnItem(view, (int) l);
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
        // getCursor can return null in FILTERS mode when no tags are saved; the list is then empty
        // and the empty view shows.
        mSponsorsAdapter = new SponsorsCursorAdapter(getActivity(), getCursor());
        listView.setAdapter(mSponsorsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // Passing null to changeCursor detaches each adapter's cursor when the view goes away.
        // Both adapters are null-checked because either may never have been built.
        if (mSponsorsAdapter != null) {
            mSponsorsAdapter.changeCursor(null);
        }
        if (mTagsAdapter != null) {
            mTagsAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The sort action appears only when moduleHaveLocations reports locations for this
            // module, because the alternative grouping is by location.
            menu.findItem(R.id.action_sort).setVisible(dbHelper.getPreparedQueries().moduleHaveLocations(6, Global.currentLanguage));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        menuSortTitle = menu.findItem(R.id.action_sort_title);
        menuSortLocations = menu.findItem(R.id.action_sort_locations);
        // Checks the item matching the current grouping each time the menu is built.
        switch (groupBy) {
            case TITLE: {
                menuSortTitle.setChecked(true);
                break;
            }
            case LOCATIONS: {
                menuSortLocations.setChecked(true);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_sort_locations: {
                updateGroupBy(GroupCriteria.LOCATIONS);
                break;
            }
            case R.id.action_sort_title: {
                updateGroupBy(GroupCriteria.TITLE);
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * In FILTERS mode it sets subTitle and returns null when no tags are saved. Otherwise it
     * queries sponsors with the tag ids, the search pattern and a location flag. Grouping by
     * LOCATIONS pairs the flag true with LOCATIONS_WITH_SPONSORS, and TITLE pairs false with
     * SPONSORS_COLUMNS.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> savedItemsWithTagsIds = null;
            if (mode == Mode.FILTERS) {
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(6, null, null, 0, Global.currentLanguage, true, true, false);
                subTitle = !savedItemsWithTagsIds.isEmpty() ? getString(R.string.tags_filter_on) : null;
                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }

            return dbHelper.getPreparedQueries().getSponsors(Global.currentLanguage,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery,
                    groupBy == GroupCriteria.LOCATIONS,
                    groupBy == GroupCriteria.LOCATIONS ? LOCATIONS_WITH_SPONSORS : SPONSORS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Gets the tag ids for the module, then loads those tag rows with TagModel.COLUMNS; the caller
     * holds the helper and releases it.
     */
    private Cursor getTagsCursor(final SQLiteDataHelper dbHelper) {
        Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(6,
                null, null, 0, Global.currentLanguage, false, false, false);
        return dbHelper.getPreparedQueries().tagsByIds(6,
                Global.currentLanguage, tagsIds, -1, false, false, false, false, TagModel.COLUMNS);
    }

    /**
     * Does nothing until onActivityCreated has set the adapter. In FILTERS mode the tag rows are
     * reloaded too, provided the tag bar exists and tags are still visible.
     */
    public void update() {
        if (mSponsorsAdapter != null) {
            mSponsorsAdapter.changeCursor(getCursor());
            if (mode == Mode.FILTERS) {
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    if (mTagsAdapter != null && dbHelper.getPreparedQueries().tagsIsVisible(6, 0, Global.currentLanguage, false)) {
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
     * For example "beton" becomes "%beton%", the LIKE substring form; null or empty input clears
     * the search.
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
     * Does nothing before the adapter exists or when the grouping is unchanged. groupBy is set
     * first because getCursor reads it to choose the column set. The adapter is then reattached to
     * the list, and update runs, which queries once more and refreshes the tags.
     */
    private void updateGroupBy(GroupCriteria group) {
        if (mSponsorsAdapter != null && groupBy != group) {
            groupBy = group;
            mSponsorsAdapter.changeCursor(getCursor());
            switch (group) {
                case TITLE: {
                    menuSortTitle.setChecked(true);
                    break;
                }
                case LOCATIONS: {
                    menuSortLocations.setChecked(true);
                    break;
                }
            }
            listView.setAdapter(mSponsorsAdapter);
            update();
        }
    }

    /**
     * Public so that callers can pass it to setMode; unlike the speakers list, there is no
     * favourites mode here.
     */
    public enum Mode {
        FULL,
        FILTERS
    }

    private enum GroupCriteria {
        TITLE,
        LOCATIONS
    }
}
