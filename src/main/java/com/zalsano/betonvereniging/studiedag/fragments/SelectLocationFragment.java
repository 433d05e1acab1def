/*
 * Lets the user pick one location from a list of floors and locations, limited to the ids the host
 * activity passes in its "location_ids" intent extra. onAttach requires the host to implement
 * LocationSelectionListener, and a tapped row's id is reported to it. onCreateView reads the ids
 * and inflates the list, and onActivityCreated binds the query cursor through a
 * SimpleCursorAdapter. onDestroyView detaches the cursor, and update requeries it.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

import java.util.Collection;

public class SelectLocationFragment extends BaseFragment {

    /**
     * Projection for floorsWithLocationsByIds; the two title columns must match the names in the
     * from array bound in onActivityCreated.
     */
    public static String[] LOCATIONS_COLUMNS = {
    		"L._id",
			"localizedFloorTitle",
			"localizedLocationTitle"
    };
    
	private SimpleCursorAdapter mLocationsAdapter;
	private LocationSelectionListener mExtListener;
	private ListView listView;
	private Collection<Integer> ids;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so a host without the interface is caught before any row click
        // casts it.
        if (!(activity instanceof LocationSelectionListener)) {
            throw new IllegalStateException("Holder activity must implement LocationSelectionListener interface");
        }
        mExtListener = (LocationSelectionListener)activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before onActivityCreated calls getCursor; getIntegerArrayListExtra gives null
        // when the extra is absent.
        ids = getActivity().getIntent().getIntegerArrayListExtra("location_ids");

        View v = inflater.inflate(R.layout.locations_list, container, false);
        listView = (ListView)v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the adapter
        mLocationsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.locations_list_row, getCursor(),
                new String[] { 
        			"localizedFloorTitle",
        			"localizedLocationTitle"
                },
                new int[] {
        			R.id.floor,
        			R.id.location
        		}, 0);

        listView.setAdapter(mLocationsAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onDestroyView() {
        // changeCursor(null) closes the current cursor along with the view; the null check covers
        // a view destroyed before onActivityCreated ran.
        if (mLocationsAdapter != null)
            mLocationsAdapter.changeCursor(null);
        super.onDestroyView();
    }
    
    private Cursor getCursor() {
        SQLiteDataHelper dh = getHelperInternal();
        try {
			return dh.getPreparedQueries().floorsWithLocationsByIds(
					Global.currentLanguage,
					ids, LOCATIONS_COLUMNS);
		} finally {
			if (dh != null) {
				releaseHelperInternal();
			}
		}
    }

	/**
	 * Requeries with the same ids; does nothing before the adapter exists.
	 */
	public void update() {
		if (mLocationsAdapter != null)
			mLocationsAdapter.changeCursor(getCursor());
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	// id is the row's _id from the cursor, passed to the host as an int.
	    	mExtListener.onLocationSelected((int)id);
	    }
	};
    
    /**
     * Callback the host activity must implement to receive the chosen location id.
     */
    public interface LocationSelectionListener {
    	public void onLocationSelected(int locationId);
    }
}
