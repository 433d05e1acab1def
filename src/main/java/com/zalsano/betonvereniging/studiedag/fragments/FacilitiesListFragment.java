/*
 * Shows facilities grouped by category, either as an expandable list of categories or, when a load
 * yields exactly one category, as a flat list of that category's facilities. A loader is started
 * in onActivityCreated and restarted by update(). It builds a MyCursorLoader from the tag filters
 * (FULL) or the nearby beacon tags (NEARBY), and that loader queries the categories in the
 * background. onLoadFinished then picks which list to show, and each category's facilities come
 * from getChildCursor, which uses the same mode, search text and tag rules. The mode survives
 * recreation through the saved state, and tapping a facility opens FacilityDetailsActivity for a
 * result.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.FacilityDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.FacilitiesCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.FacilitiesExpandableListAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.tasks.GetInBeaconTagsTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class FacilitiesListFragment extends BaseFragment {
	private View view;
	private TextView nothingToShow;
	private UpdateInterface updateSubTitleInterface;
	private String subTitle;
	private ExpandableListView expandableListView;
	private ListView listView;
	private FacilitiesExpandableListAdapter expandableListAdapter;
	/**
	 * Chosen through setMode and restored in onCreate; RETURN_EMPTY is never kept here and is only
	 * handed to MyCursorLoader.
	 */
	private Mode mode = Mode.FULL;
	/**
	 * Position of the single expanded group, or -1 when none; reopened after each reload in
	 * onLoadFinished.
	 */
	private int currentOpenGroup = -1;
	/**
	 * SQL LIKE pattern built by updateSearch, or null for no search; read by both the loader and
	 * the child queries.
	 */
	private String currentQuery;

	private GetInBeaconTagsTask getInBeaconTagsTask = null;

	public enum Mode {
		FULL, RETURN_EMPTY, NEARBY
	}

	/**
	 * Exactly one of the two lists is visible after each call.
	 */
	private void setUseExpandableListView(boolean use) {
		listView.setVisibility(use ? View.GONE : View.VISIBLE);
		expandableListView.setVisibility(use ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns this so it can be chained after construction; only mode is saved in state, so after
	 * recreation the subtitle callback stays null unless this is called again.
	 */
	public FacilitiesListFragment setMode(Mode mode, UpdateInterface updateSubTitleInterface) {
		this.mode = mode;
		this.updateSubTitleInterface = updateSubTitleInterface;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// A restored mode replaces whatever setMode set before recreation.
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
		View view = inflater.inflate(R.layout.tourist_list_fragment, container, false);
		nothingToShow = (TextView) view.findViewById(R.id.no_items);

		if (mode == Mode.NEARBY) {
			// In NEARBY mode the empty message is the Bluetooth text formatted around the generic
			// nothing-to-show text.
			nothingToShow.setText(String.format(getString(R.string.near_empty_bt_off), getString(R.string.nothing_to_show)));
		}
		expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		expandableListView.setOnGroupClickListener(groupClickListener);
		expandableListView.setOnChildClickListener(childClickListener);
		expandableListView.setGroupIndicator(null);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(onItemClickListener);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the same id update() restarts, so both paths share one loader.
		getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu must contain this item, since findItem would return null otherwise; the refresh
		// action shows only in NEARBY mode.
		menu.findItem(R.id.action_update_near_by).setVisible(mode == Mode.NEARBY);
	}

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			if (expandableListView.isGroupExpanded(groupPosition)) {
				expandableListView.collapseGroup(groupPosition);
				if (expandableListView.getChildAt(groupPosition) != null)
					expandableListView.getChildAt(groupPosition).setEnabled(true);
				currentOpenGroup = -1;
			} else {
				currentOpenGroup = groupPosition;

				for (int i = 0; i < expandableListView.getCount(); i++) {
					expandableListView.collapseGroup(i);
					if (expandableListView.getChildAt(i) != null)
						expandableListView.getChildAt(i).setSelected(false);
				}
				if (expandableListView.getChildAt(groupPosition) != null)
					expandableListView.getChildAt(groupPosition).setEnabled(true);
				expandableListView.expandGroup(groupPosition);
				expandableListView.setSelectionFromTop(groupPosition, 0);
			}
			return true;
		}
	};

	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			final Cursor group = (Cursor) parent.getExpandableListAdapter().getGroup(groupPosition);
			// The category id comes from the group row's C._id column and is passed along with the
			// facility row id.
			int groupId = group.getInt(group.getColumnIndex("C._id"));
			startDetailsActivity((int) id, groupId, v);
			// Returning false leaves the list's own child click handling in place.
			return false;
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
			// Flat-list rows are facility rows, so their category is read from the category
			// column.
			int groupId = cursor.getInt(cursor.getColumnIndex("category"));
			startDetailsActivity((int) id, groupId, view);
		}
	};

	private void startDetailsActivity(int id, int groupId, View view) {
		// The title is passed through from the hosting activity's intent; request code 10001 comes
		// back to the activity, not this fragment.
		final Intent intent = new Intent(new Intent(getActivity(), FacilityDetailsActivity.class))
				.putExtra("id", id)
				.putExtra("title", getActivity().getIntent().getStringExtra("title"))
				.putExtra("group_id", groupId)
				.putExtra("fromFacilityModule", true);
		// On API 16 and up the row's R.id.image view is shared with the details screen under the
		// name image, so every row layout must contain that view.
		if (android.os.Build.VERSION.SDK_INT >= 16)
			getActivity().startActivityForResult(intent, 10001, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image), "image").toBundle());
		else
			getActivity().startActivityForResult(intent, 10001);
	}

	/**
	 * The expandable adapter calls this once per group to get that category's facilities.
	 */
	private FacilitiesExpandableListAdapter.ChildrenCursorListener childrenCursorListener = new FacilitiesExpandableListAdapter.ChildrenCursorListener() {
		@Override
		public Cursor getChildrenCursor(Cursor group) {
			int groupId = group.getInt(group.getColumnIndex("_id"));
			return getChildCursor(groupId);
		}
	};

	/**
	 * Fetches beacon tags with GetInBeaconTagsTask and reloads when it ends. isDestroyed exists
	 * only above JELLY_BEAN, so older devices check only that the activity is present and not
	 * finishing.
	 */
	public void getInBeaconTags(boolean showProgress) {
		if (getInBeaconTagsTask != null)
			getInBeaconTagsTask = null;

		getInBeaconTagsTask = new GetInBeaconTagsTask(getActivity(), showProgress) {
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (FacilitiesListFragment.this.getActivity() != null &&
					(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || !FacilitiesListFragment.this.getActivity().isDestroyed()) &&
					!FacilitiesListFragment.this.getActivity().isFinishing()) {
					FacilitiesListFragment.this.update();
				}
			}
		};
		getInBeaconTagsTask.execute();
	}

	/**
	 * The returned cursor belongs to the adapter that receives it; the helper is released in
	 * finally even if a query throws. FULL mode merges plain and conditional tag selections
	 * through getItemsWithConditionalTags, while other modes use the nearby tag ids.
	 */
	private Cursor getChildCursor(int categoryId) {
		SQLiteDataHelper dbHelper = getHelperInternal();
		try {
			Cursor childCursor = null;
			if (mode == Mode.FULL) {
				Set<Integer> tagIds = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, false, null);
				Set<Integer> tagAndConditionalIds = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, true, null);
				Set<Integer> tagIdsMerge = dbHelper.getPreparedQueries().getItemsWithConditionalTags(
						29, Global.currentLanguage, tagIds, tagAndConditionalIds);
				childCursor = dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, tagIdsMerge, currentQuery);
			} else {
				Set<Integer> beaconTagIds = dbHelper.getPreparedQueries().getNearBy(29);
				childCursor = dbHelper.getPreparedQueries().facilitiesByCategory(Global.currentLanguage, categoryId, beaconTagIds, currentQuery);
			}
			return childCursor;
		} finally {
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Skipped while the activity field from BaseFragment is null, so no reload starts while
	 * detached.
	 */
	public void update() {
		if (activity != null) {
			getLoaderManager().restartLoader(0, getArguments(), loaderCallbacks);
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			SQLiteDataHelper dbHelper = getHelperInternal();
			try {
				if (mode == Mode.FULL) {
					Set<Integer> tagIds = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, false, null);
					Set<Integer> tagAndConditionalIds = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, true, false, false, true, null);
					Set<Integer> allTagIds = dbHelper.getPreparedQueries().tagsByActionType(29, null, null, 0, Global.currentLanguage, false, false, false, true, null);
					Set<Integer> tagIdsMerge = dbHelper.getPreparedQueries().getItemsWithConditionalTags(29, Global.currentLanguage, tagIds, tagAndConditionalIds);

					// The subtitle is set whenever either tag set is non-empty and is read through
					// getSubTitle after onLoadFinished calls the callback.
					boolean hasTagFilter = !tagIds.isEmpty() || !tagAndConditionalIds.isEmpty();
					subTitle = hasTagFilter ? getString(R.string.tags_filter_on) : null;

					// With a tag filter, both branches reduce to whether tagIdsMerge is null or
					// empty. For example, tagIds {3}, no conditional tags and an empty merge give
					// RETURN_EMPTY. Without a filter the field's mode is kept.
					Mode mode = (hasTagFilter && ((!tagIds.isEmpty() && !tagAndConditionalIds.isEmpty()) ?
						(tagIdsMerge == null || tagIdsMerge.isEmpty() || tagIds.isEmpty() || (tagAndConditionalIds.isEmpty() && !allTagIds.isEmpty())) :
						(tagIdsMerge == null || tagIdsMerge.isEmpty()))) ?
							Mode.RETURN_EMPTY : FacilitiesListFragment.this.mode;

					return new MyCursorLoader(getActivity(), mode, currentQuery, tagIdsMerge);
				} else {
					Set<Integer> beaconTagIds = dbHelper.getPreparedQueries().getNearBy(29);
					// Empty when the nearby set is empty or Bluetooth is off; a null set alone
					// does not force RETURN_EMPTY.
					Mode mode = ((beaconTagIds != null && beaconTagIds.isEmpty()) ||
							(!isBluetoothEnabled())) ?
							Mode.RETURN_EMPTY : FacilitiesListFragment.this.mode;
					return new MyCursorLoader(getActivity(), mode, currentQuery, beaconTagIds);
				}
			} finally {
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Exactly one category switches to the flat list of its facilities. Zero or several
			// categories use the expandable list, and zero also shows the empty text.
			if (data.getCount() == 1) {
				data.moveToFirst();
				setUseExpandableListView(false);

				// The old adapter's cursor is taken before the swap and closed only after the new
				// adapter is set, so the list never points at a closed cursor.
				Cursor previousCursor = (listView.getAdapter() instanceof FacilitiesCursorAdapter) ? ((FacilitiesCursorAdapter) listView.getAdapter()).getCursor() : null;
				FacilitiesCursorAdapter mFacilitiesAdapter = new FacilitiesCursorAdapter(getActivity(), getChildCursor(data.getInt(data.getColumnIndex("_id"))));
				listView.setAdapter(mFacilitiesAdapter);
				if (previousCursor != null && !previousCursor.isClosed())
					previousCursor.close();
			} else {
				// The scroll offset is captured before the adapter is replaced and restored after,
				// so a reload keeps the user's place.
				int index = expandableListView.getFirstVisiblePosition();
				View v = expandableListView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();

				setUseExpandableListView(true);
				expandableListAdapter = new FacilitiesExpandableListAdapter(getActivity(), data, childrenCursorListener, FacilitiesExpandableListAdapter.Mode.FACILITIES);
				expandableListView.setAdapter(expandableListAdapter);
				// currentOpenGroup is a position in the previous data and is applied to the new
				// groups as is.
				if (currentOpenGroup != -1)
					expandableListView.expandGroup(currentOpenGroup);
				expandableListView.setSelectionFromTop(index, top);
			}

			nothingToShow.setVisibility(data.getCount() != 0 ? View.GONE : View.VISIBLE);
			if (updateSubTitleInterface != null) {
				updateSubTitleInterface.update();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	public void updateSearch(String newText) {
		if (!TextUtils.isEmpty(newText)) {
			// For example, pump becomes %pump%; an empty or null text clears the filter.
			currentQuery = "%" + newText + "%";
		} else {
			currentQuery = null;
		}
		update();
	}

	public String getSubTitle() {
		return subTitle;
	}

	private boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Mode, query and ids are fixed at construction, so any change needs restartLoader to build a
	 * new loader. loadInBackground gets its own helper from OpenHelperManager and releases it in
	 * finally.
	 */
	private static class MyCursorLoader extends CursorLoader {
		private Context context;
		private Mode mode;
		private String currentQuery;
		private Set<Integer> ids;

		public MyCursorLoader(Context context, Mode mode, String currentQuery, Set<Integer> ids) {
			super(context);
			this.context = context;
			this.mode = mode;
			this.currentQuery = currentQuery;
			this.ids = ids;
		}

		@Override
		public Cursor loadInBackground() {
			SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
			try {
				// RETURN_EMPTY reaches the category query only as this boolean flag; the ids set
				// may be null.
				Cursor filterCategoryCursor = dbHelper.getPreparedQueries().categoriesInFacilities(Global.currentLanguage, null, ids, currentQuery, mode == Mode.RETURN_EMPTY, new String[]{"localizedCategoryTitle"});
				return filterCategoryCursor;
			} finally {
				if (dbHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
	}
}
