/*
 * Shows a list of teams, either all or only favorites, from a cursor built through the database
 * helper's prepared queries for the current language and an optional search pattern. The mode is
 * set with setData, saved into the instance bundle and restored in onCreate. onActivityCreated
 * builds the adapter from a first query. update and updateSearch later swap in a fresh cursor.
 * Tapping a row opens the team details with the row id and the host activity's title, using a
 * shared-element transition on API 16 and up.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.TeamDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.TeamsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

public class TeamsListFragment extends BaseFragment {
	private TeamsCursorAdapter adapter;
	/**
	 * FULL is used when setData is never called and no saved state exists.
	 */
	private Mode mode = Mode.FULL;
	private ListView listView;
	public static enum Mode{
		FULL,
		FAVORITE
	}
	/**
	 * Projection passed to getTeams; a CursorAdapter needs the "_id" column, and its value becomes
	 * the id handed to onItemClick.
	 */
	private final String[] COLUMNS = { "_id", "favorite", "title", "right_item_id"};
	/**
	 * Null means no search filter; otherwise the text wrapped in % by updateSearch.
	 */
	private String currentQuery; 
	
	/**
	 * Returns this so it can be chained after the constructor; a mode restored in onCreate
	 * overrides it.
	 */
	public TeamsListFragment setData(Mode mode){
		this.mode = mode;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(savedInstanceState != null){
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
		final View v = inflater.inflate(R.layout.list_activity, container, false);
		listView = (ListView) v.findViewById(R.id.list_view);
		listView.setEmptyView(v.findViewById(R.id.empty_view));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first cursor is loaded here, once the activity exists for the adapter.
		adapter = new TeamsCursorAdapter(getActivity(), getCursor());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void onDestroyView() {
		// Passing null makes the CursorAdapter close its current cursor.
		if (adapter != null)
			adapter.changeCursor(null);
		super.onDestroyView();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Intent intent = new Intent(getActivity(), TeamDetailsActivity.class).
					putExtra("id", (int) id).
					putExtra("title", getActivity().getIntent().getStringExtra("title"));
			if (Build.VERSION.SDK_INT >= 16) {
				// The view with id image inside the tapped row is the shared element, paired by
				// the name "image". The request is started on the activity, so the result with
				// code 10001 goes to the activity.
				getActivity().startActivityForResult(intent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
			} else {
				getActivity().startActivityForResult(intent, 10001);
			}
		}
	};

	private Cursor getCursor() {
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			// true as the second argument limits the result to favorites; currentQuery is null
			// when there is no search.
			return dbHelper.getPreparedQueries().getTeams(Global.currentLanguage, mode == Mode.FAVORITE, null, currentQuery, COLUMNS);
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}
	
	public void update() {
		// Before onActivityCreated there is no adapter, so the call is skipped; the stored query
		// still applies to the first load.
		if (adapter != null) {
			adapter.changeCursor(getCursor());
		}
	}
	
	
	public void updateSearch(String currentQuery) {
		// wrapped in wildcards for a LIKE match
		if(!TextUtils.isEmpty(currentQuery)){
			// For example, "beton" becomes "%beton%".
			this.currentQuery = "%" + currentQuery + "%"; 
		}else{
			this.currentQuery = null;
		}
		update();
	}
}
