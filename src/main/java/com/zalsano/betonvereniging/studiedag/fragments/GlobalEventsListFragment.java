/*
 * Shows one of the three event lists in Mode, read from a prepared database query and displayed
 * through a cursor adapter. The mode comes from setData or, after the fragment is recreated, from
 * its saved state. onCreateView must run before onActivityCreated, because onActivityCreated
 * builds the adapter with the first cursor and hands it to the list view. Later, update swaps in a
 * fresh cursor, and onDestroyView detaches the last one.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.GlobalEventsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * List of the global events: the current and coming ones (FULL), the favourites or the past ones.
 * The host must implement GlobalEventsCursorAdapter.UpdateFragmentListener.
 */
public class GlobalEventsListFragment extends BaseFragment {

    public enum Mode {
        FULL, FAVORITES, PAST
    }

    /**
     * The columns GlobalEventsCursorAdapter reads.
     */
    private static final String[] COLUMNS = {"E._id AS _id", "E.favorite AS favorite",
            "EL.localizedGlobalEventTitle AS e_title", "E.startTime AS e_start", "E.endTime AS e_end",
            "E.image AS e_image", "E.code AS e_code", "E.type AS type"};

    /**
     * getCursor reads this on every call, so a later change shows only after update runs.
     */
    private Mode mode = Mode.FULL;
    private GlobalEventsCursorAdapter adapter;
    private ListView listView;

    /**
     * Must be called before the fragment is attached; without it the list shows FULL.
     */
    public GlobalEventsListFragment setData(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated fragment is built without setData, so the mode stored by
            // onSaveInstanceState is put back here. Without this the list would fall back to FULL.
            mode = (Mode) savedInstanceState.getSerializable("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mode", mode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity's "title" intent extra is passed on as it is, and is null when the
        // intent carries none.
        adapter = new GlobalEventsCursorAdapter(getActivity(), getCursor(), getActivity().getIntent().getStringExtra("title"));
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // The adapter is still null if the view goes before onActivityCreated ran.
        // changeCursor(null) closes the cursor the list held.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }

    private Cursor getCursor() {
        // A helper is taken for each query and released in the finally block, even when the query
        // throws. The cursor goes back to the caller for the adapter.
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            return dbHelper.getPreparedQueries().getGlobalEvents(Global.currentLanguage, mode, COLUMNS);
        } finally {
            if (dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    public void update() {
        // Does nothing until onActivityCreated has made the adapter. changeCursor closes the
        // cursor it replaces.
        if (adapter != null) {
            adapter.changeCursor(getCursor());
        }
    }
}
