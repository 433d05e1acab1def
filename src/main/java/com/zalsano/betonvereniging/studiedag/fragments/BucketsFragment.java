/*
 * Lists buckets for the current user or for another user, filtered to ongoing or completed, and
 * opens a details screen for a tapped row. setMode is called before display, and the mode, user id
 * and own-or-other flag are saved and restored across recreation. onActivityCreated reads the
 * events time zone and builds the cursor adapter. update swaps in a fresh cursor, and onDestroy
 * closes the cursor by passing null.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BucketDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.BucketOtherDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.BucketCursorAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class BucketsFragment extends BaseFragment {

    public static final String ARG_MY = "my";
    public static final String ARG_URER_ID = "user_id";

    /**
     * "_id" is required by the cursor adapter, which supplies it as the row id used in the click
     * handler.
     */
    public static String[] COLUMNS = {"_id", "achievedDate", "status", "title"};
    private BucketCursorAdapter adapter;
    private Mode mode = Mode.ON_GOING;
    private int userId;
    private boolean isMyBuckets;
    private ListView listView;
    private String userToken;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // isMyBuckets picks the owner's or the read-only details screen; the long row id is
            // cast to int, the host's "title" extra is forwarded, and 10001 is the request code
            // for the result.
            startActivityForResult(new Intent(getActivity(), isMyBuckets ? BucketDetailsActivity.class : BucketOtherDetailsActivity.class).putExtra("id", (int) id).putExtra("title", getActivity().getIntent().getStringExtra("title")), 10001);
        }
    };

    public BucketsFragment setMode(Mode mode, int userId, boolean isMyBuckets) {
        this.mode = mode;
        // -1 is stored as 0, e.g. setMode(COMPLETED, -1, false) leaves userId at 0.
        this.userId = userId == -1 ? 0 : userId;
        this.isMyBuckets = isMyBuckets;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_activity, container, false);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated fragment starts with default field values, so these keys, written in
            // onSaveInstanceState, bring back what setMode set.
            mode = (Mode) savedInstanceState.get("mode");
            userId = savedInstanceState.getInt("user_id");
            isMyBuckets = savedInstanceState.getBoolean("my");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        outState.putInt("user_id", userId);
        outState.putBoolean("my", isMyBuckets);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper dbHelper = getHelperInternal();

        try {

            userToken = NetworkingUtils.getUserToken();
            // userToken is read before getCursor runs because getCursor passes it to getBuckets;
            // getCursor takes and releases its own helper reference inside this outer one.
            adapter = new BucketCursorAdapter(getActivity(), getCursor(), mode, ConfigUnits.getString(dbHelper, "eventsTimeZone"), isMyBuckets);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);

        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            if (isMyBuckets) {
                // For the user's own buckets the stored id is replaced by the current user's id,
                // again turning -1 into 0.
                int currentUserId = NetworkingUtils.getCurrentUserId();
                userId = currentUserId == -1 ? 0 : currentUserId;
            }

            return dbHelper.getPreparedQueries().getBuckets(-1, userId, userToken, !isMyBuckets, mode, COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public void update() {
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the old cursor; before onActivityCreated or after
            // onDestroy the adapter is null and nothing happens.
            adapter.changeCursor(getCursor());
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Passing null closes the last cursor, and clearing the field makes later update calls
            // do nothing.
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroy();
    }

    public enum Mode {
        ON_GOING,
        COMPLETED
    }
}
