/*
 * Shows timeline messages for one event in one of four modes: all, favorites, the current user's
 * own, or those matching saved tag filters. newInstance packs the mode, title and event id into
 * the arguments. onCreate reads them back, with saved state taking precedence for mode and event
 * id. getCursor runs when onActivityCreated creates the adapter and again on update or
 * updateSearch. In filter mode it also sets the subtitle the host reads through getSubTitle.
 * Pull-to-refresh and the adapter's login callback go to listeners the host installs through the
 * two setters, and hideRefresh stops the refresh spinner.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineMessageDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.TimeLineCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class TimeLineListFragment extends BaseFragment {

    public static enum Mode {
        ALL,
        FAVORITE,
        MY,
        FILTERS
    }

    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private Mode mode;
    private String title;
    private ListView list;
    private TimeLineCursorAdapter adapter;
    /**
     * Null for no search, otherwise a %-wrapped LIKE pattern built by updateSearch.
     */
    private String currentQuery;
    private SwipeRefreshLayout refresh;
    /**
     * Called on pull-to-refresh; the host is expected to call hideRefresh when done.
     */
    private UpdateInterface checkNewMessages;
    private UpdateInterface userLoggedInListenerForActivity;
    /**
     * Written only by getCursor in FILTERS mode; stays null otherwise.
     */
    private String subTitle;
    /**
     * 0 when the argument is absent; also sent to the adapter and the details screen.
     */
    private int eventId;

    public void setCheckNewMessages(UpdateInterface checkNewMessages) {
        this.checkNewMessages = checkNewMessages;
    }

    public void setUserLoggedInListenerForActivity(UpdateInterface userLoggedInListenerForActivity) {
        this.userLoggedInListenerForActivity = userLoggedInListenerForActivity;
    }

    public static TimeLineListFragment newInstance(Mode type, String title, int eventId) {
        TimeLineListFragment fragment = new TimeLineListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        // Stored under the literal "event_id" key, the same key used in the saved state and the
        // details intent.
        args.putInt("event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be created through newInstance.
        mode = (Mode) getArguments().getSerializable(ARG_TYPE);
        title = getArguments().getString(ARG_TITLE);
        this.eventId = getArguments().getInt("event_id", 0);
        if (savedInstanceState != null) {
            // Saved state wins for mode and event id; the title always comes from the arguments.
            mode = (Mode) savedInstanceState.get("mode");
            this.eventId = savedInstanceState.getInt("event_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putInt("event_id", this.eventId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.timeline_list, container, false);
        list = (ListView) v.findViewById(android.R.id.list);
        list.setOnItemClickListener(onItemClickListener);
        list.setEmptyView(v.findViewById(R.id.empty_view));
        ((TextView) v.findViewById(R.id.empty_view)).setText(getString(R.string.timeline_nothing_to_show));
        refresh = (SwipeRefreshLayout) v.findViewById(R.id.networking_list_refresh);
        refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light, R.color.holo_blue_light, R.color.holo_orange_light);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no listener installed the pull does nothing beyond showing the spinner.
                if (checkNewMessages != null) {
                    checkNewMessages.update();
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The adapter gets the host activity's intent title, not this.title, plus the login
            // forwarder and the event id.
            adapter = new TimeLineCursorAdapter(getActivity(), getCursor(), getActivity().getIntent().getStringExtra("title"), userLoggedInListener, this.eventId);
            list.setAdapter(adapter);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Started from the fragment, so the result with code 10001 comes back to this
            // fragment; the title passed is the one from the arguments.
            startActivityForResult(new Intent(getActivity(), TimeLineMessageDetailsActivity.class).
                            putExtra("id", (int) id).
                            putExtra("event_id", eventId).
                            putExtra("title", title),
                    10001);
        }
    };

    public void hideRefresh() {
        if (refresh != null) {
            refresh.setRefreshing(false);
        }
    }

    public void update() {
        if (adapter != null) {
            // getCursor can return null in FILTERS mode, which clears the list and shows the empty
            // view.
            adapter.changeCursor(getCursor());
        }
    }


    public void updateSearch(String currentQuery) {
        // wrapped in wildcards for a LIKE match
        if (!TextUtils.isEmpty(currentQuery)) {
            this.currentQuery = "%" + currentQuery + "%";
        } else {
            this.currentQuery = null;
        }
        update();
    }

    private Cursor getCursor() {
        // The helper is released in the finally block on every path, including the early returns.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        Cursor groups = null;
        Cursor c = null;
        Set<Integer> savedItemsWithTagsIds = null;
        try {
            if (mode == Mode.FILTERS) {
                // This first query only counts the tag groups; groupsCount > 0 is passed as the
                // last flag of both tagsByActionType calls.
                groups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, false, true);
                int groupsCount = groups.getCount();
                Set<Integer> tagsIds = dbHelper.getPreparedQueries().tagsByActionType(66, null, null, this.eventId, Global.currentLanguage, true, false, false, null, groupsCount > 0);
                // No tags for this event means there is nothing to filter by, so the subtitle is
                // cleared and no cursor is returned.
                if (tagsIds.isEmpty()) {
                    subTitle = null;
                    return null;
                }
                // Closed before reassigning, since the finally block only sees the last cursor
                // stored in groups.
                groups.close();
                groups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, tagsIds, false, true);
                // Differs from the earlier call only in the seventh argument; a non-empty result
                // means a filter is saved, which turns on the tags_filter_on subtitle.
                savedItemsWithTagsIds = dbHelper.getPreparedQueries().tagsByActionType(66, null, null, this.eventId, Global.currentLanguage, true, true, false, null, groupsCount > 0);
                subTitle = savedItemsWithTagsIds.isEmpty() ? null : getString(R.string.tags_filter_on);
                if (savedItemsWithTagsIds.isEmpty()) {
                    return null;
                }
            }
            int userId = NetworkingUtils.getCurrentUserId();
            // ALL passes false for both flags and no tag set; FAVORITE and MY each set one flag;
            // only FILTERS passes the saved tag ids.
            c = dbHelper.getPreparedQueries().getTimeLineMessages(
                    userId,
                    mode == Mode.FAVORITE,
                    mode == Mode.MY,
                    mode == Mode.FILTERS ? savedItemsWithTagsIds : null,
                    currentQuery,
                    this.eventId,
                    TimeLineCursorAdapter.COLUMNS);
        } finally {
            // The filter branch may already have closed it, so it is only closed if still open.
            if (groups != null && !groups.isClosed()) {
                groups.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return c;
    }


    /**
     * Lets the adapter report a login without holding the activity; it forwards to whatever
     * listener the host set, if any.
     */
    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            if (userLoggedInListenerForActivity != null) {
                userLoggedInListenerForActivity.update();
            }
        }
    };

    /**
     * Meant to be read after a query; null means no subtitle.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
