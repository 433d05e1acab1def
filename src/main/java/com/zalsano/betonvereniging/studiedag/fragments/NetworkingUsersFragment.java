/*
 * Shows networking users in a pinned list of alphabet sections, backed by a database cursor.
 * setData sets the mode, showAll and the id set before attach, and the saved instance state
 * carries them across recreation. onActivityCreated reads the header color, loads the cursor
 * through getCursor and wraps the cursor adapter in a section adapter. update swaps in a fresh
 * cursor. In FILTERS mode getCursor first narrows the ids to tagged users and sets the subtitle,
 * which selectTags hands to the activity after a new selection.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.adapters.NetworkingUsersCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.SelectTagsWithGroupsDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * List of networking users, all, favourites or those with the selected tags, optionally limited
 * to the given user ids (the users of one event). A row opens the user's profile.
 */
public class NetworkingUsersFragment extends BaseFragment {

    /**
     * FAVORITES only sets the favourites flag of the users query, FILTERS narrows the ids by tags,
     * and FULL does neither.
     */
    public enum Mode {
        FULL, FAVORITES, FILTERS
    }

    /**
     * Last name first, then the full name for users without a last name, so the alphabet
     * sectionizer below sees rows in order.
     */
    private final String SORT_BY_NAME = String.format("COALESCE(NULLIF(%s, ''), %s) COLLATE LOCALIZED, %s COLLATE LOCALIZED",
            "last_name", "full_name", "first_name");

    /**
     * Stays FULL when neither setData nor a saved state sets it.
     */
    private Mode mode = Mode.FULL;
    /**
     * Also lists users who chose to be hidden.
     */
    private boolean showAll;
    /**
     * Held as a HashSet because it is stored in the Bundle with putSerializable.
     */
    private HashSet<Integer> usersIds;

    private NetworkingUsersCursorAdapter usersAdapter;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private PinnedSectionListView pinnedListView;
    /**
     * Set only in FILTERS mode, and null when no user carries the selected tags.
     */
    private String subTitle;

    /**
     * Must be called before the fragment is attached. A null or empty id set lists every user.
     */
    public NetworkingUsersFragment setData(Mode mode, boolean showAll, HashSet<Integer> usersIds) {
        this.mode = mode;
        this.showAll = showAll;
        this.usersIds = usersIds;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved values replace whatever setData gave; the keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mode = (Mode) savedInstanceState.getSerializable("mode");
            showAll = savedInstanceState.getBoolean("show_all");
            //noinspection unchecked
            usersIds = (HashSet<Integer>) savedInstanceState.getSerializable("ids");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putBoolean("show_all", showAll);
        outState.putSerializable("ids", usersIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinned_list_activity, container, false);
        pinnedListView = (PinnedSectionListView) v.findViewById(R.id.list_view);
        pinnedListView.setEmptyView(v.findViewById(R.id.empty_view));
        // Replaces the empty text in FILTERS mode only, where an empty list means no user has the
        // selected tags.
        if (mode == Mode.FILTERS) {
            ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.no_data_by_tag));
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // CursorAdapter.changeCursor(null) closes the old cursor. Clearing the field turns
        // update() into a no-op once the view is gone.
        if (usersAdapter != null) {
            usersAdapter.changeCursor(null);
            usersAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int listHeaderColor;
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The helper is needed only for this color and is released at once in the finally
            // block.
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper, 0);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
        pinnedListView.setShadowColor(listHeaderColor);

        // The sectionizer reads last_name and full_name from each row, so the adapter's columns
        // must include both.
        usersAdapter = new NetworkingUsersCursorAdapter(getActivity(), getCursor());
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getActivity(), usersAdapter,
                R.layout.list_header, R.id.title, alphabetSectionizer, listHeaderColor, R.id.divider, false);
        pinnedListView.setAdapter(sectionAdapter);
        pinnedListView.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id becomes the user id. event_id (default 0) and title are forwarded from
            // the hosting activity's intent. The request is started on the activity, so the
            // activity receives the result, not this fragment.
            getActivity().startActivityForResult(new Intent(getActivity(), NetworkingProfileActivity.class)
                    .putExtra(NetworkingProfileActivity.ARG_USER_ID, (int) id)
                    .putExtra("event_id", getActivity().getIntent().getIntExtra("event_id", 0))
                    .putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };

    private Sectionizer<Cursor> alphabetSectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor c) {
            // Uses the same fallback as SORT_BY_NAME, so each letter's rows stay together. For
            // example, last name "mol" gives "M". An empty last name with full name "anna" gives
            // "A", and both empty give the "" section.
            String name = c.getString(c.getColumnIndex("last_name"));
            if (TextUtils.isEmpty(name)) {
                name = c.getString(c.getColumnIndex("full_name"));
            }
            return TextUtils.isEmpty(name) ? "" : String.valueOf(name.charAt(0)).toUpperCase();
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            Set<Integer> ids = usersIds;
            boolean forceEmpty = false;
            // An empty id set would mean no limit (see setData). forceEmpty is set when no one
            // carries the tags, so that case shows an empty list rather than every user.
            if (mode == Mode.FILTERS) {
                // Only the users carrying the saved tags, within the given ids.
                Set<Integer> tagged = dbHelper.getPreparedQueries().tagsByActionType(62, usersIds, null, 0,
                        Global.currentLanguage, true, true, false);
                subTitle = !tagged.isEmpty() ? getString(R.string.tags_filter_on) : null;
                forceEmpty = tagged.isEmpty();
                ids = tagged;
            }
            // The favourites flag is true only in FAVORITES mode. In FILTERS mode ids is the
            // tagged set; in the other modes it is the set given to setData.
            return dbHelper.getPreparedQueries().getNetworkingUsers(NetworkingUtils.getCurrentUserId(),
                    mode == Mode.FAVORITES, true, ids, null, SORT_BY_NAME, null, null, null, null,
                    showAll, forceEmpty, false, NetworkingUsersCursorAdapter.COLUMNS);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Does nothing before onActivityCreated or after onDestroyView. The section adapter is
     * notified so its sections are rebuilt from the new cursor.
     */
    public void update() {
        if (usersAdapter != null) {
            usersAdapter.changeCursor(getCursor());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Opens the tag selection for networking users, sectioned by tag group; a new selection
     * reloads the list and the subtitle.
     */
    public void selectTags() {
        // Uses the same type value (62) as the tag query in getCursor. On a selection, update()
        // must run first, since it recomputes subTitle before it is passed to the activity.
        new SelectTagsWithGroupsDialog(getActivity(), R.style.SelectTagsDialog, 62, new SelectTagsWithGroupsDialog.SelectListener() {
            @Override
            public void selected() {
                update();
                activity.setSubTitle(subTitle);
            }

            @Override
            public void cancel() {
            }
        }, 0, false);
    }
}
