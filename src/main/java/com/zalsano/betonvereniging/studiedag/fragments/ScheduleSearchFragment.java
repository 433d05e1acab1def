/*
 * Searches an event's programme items by text and lists the matches. setData has to set eventId
 * before onCreateView, which fills the list with an initial query for an empty key. updateSearch
 * turns a non-empty key into a wildcard pattern and swaps the adapter's cursor, or clears the list
 * for an empty key. update reruns the last key, and tapping a row opens the details screen, with a
 * shared-element transition on Jelly Bean and later.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

public class ScheduleSearchFragment extends BaseFragment {

	private ScheduleSearchCursorAdapter mScheduleSearchAdapter;
	private int eventId;
	private String currentQuery;
	/**
	 * eventId lives only in this field; it returns this so it can be chained onto construction.
	 */
	public ScheduleSearchFragment setData(int eventId) {
    	this.eventId = eventId;
    	return this;
    }
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        View view = inflater.inflate(R.layout.search_fagment, container, false);
        view.findViewById(R.id.search_container).setVisibility(View.GONE);
        // Returning true consumes every touch on the fragment's root, so touches do not fall
        // through to views underneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });
        
        ListView listView = (ListView) view.findViewById(R.id.exhibitors_search_list);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(programListener);
		// The first cursor is queried with an empty key and the current eventId.
		mScheduleSearchAdapter = new ScheduleSearchCursorAdapter(getActivity(), getSearchCursor(""));
        listView.setAdapter(mScheduleSearchAdapter);
        
        return view;
    }
    
    /**
     * The column names go in as trailing arguments after the key. The helper is released in
     * finally while the cursor is returned open.
     */
    private Cursor getSearchCursor(String key) {
    	SQLiteDataHelper dh = getHelperInternal();
		try {
			return dh.getPreparedQueries().searchPrograms(Global.currentLanguage, eventId, 
					key, "_id", "startTime", "endTime", "localizedProgramsTitle", 
					"image", "favorite", "general");
		} finally {
			if (dh != null)
				releaseHelperInternal();
		}
	}
    
    /**
     * Ignored until the adapter exists, in which case currentQuery is not recorded either. A key
     * such as "beton" becomes "%beton%", while a null or empty key sets a null cursor, which
     * empties the list and shows the empty view.
     */
    public void updateSearch(String key) {
		if (mScheduleSearchAdapter != null) {
			currentQuery = key;
			if (!TextUtils.isEmpty(key)) {
				mScheduleSearchAdapter.changeCursor(getSearchCursor("%" + key + "%"));
				mScheduleSearchAdapter.notifyDataSetChanged();
			} else {
				mScheduleSearchAdapter.changeCursor(null);
				mScheduleSearchAdapter.notifyDataSetChanged();
			}
		}
    }
	
	private AdapterView.OnItemClickListener programListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	Intent intent = new Intent(activity, ProgramDetailsActivity.class)
			.putExtra("id", (int)id)
			.putExtra("title", getActivity().getIntent().getStringExtra("title"));
	    	// The row's image view is passed as the shared element under the name "image", pairing
	    	// it with the view of that transition name in the opened activity.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
    		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), 
    				view.findViewById(R.id.image), "image");
    		getActivity().startActivityForResult(intent, 10001, options.toBundle());
	    	}
	    	else{
	    	getActivity().startActivityForResult(intent, 10001);
	    	}
	    }
	};

	/**
	 * Before any search currentQuery is null, which updateSearch treats as empty, so the list is
	 * cleared.
	 */
	public void update() {
		updateSearch(currentQuery);
	}
}
