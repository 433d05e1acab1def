/*
 * Shows the programme items of one day of an event as a tappable list, filtered by a mode passed
 * in the arguments. newInstance stores the date, mode, event id and tag ids in the arguments
 * bundle, and getCursor reads them back to build the query. onCreateView inflates the list, and
 * onActivityCreated then attaches a ScheduleCursorAdapter over that cursor. update swaps in a
 * fresh cursor, and tapping a row opens ProgramDetailsActivity for that row's id.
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
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.ScheduleCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.Date;
import java.util.HashSet;

public class SchedulePageListFragment extends BaseFragment {

	private ScheduleCursorAdapter mScheduleAdapter;
	private ListView listView;
   
    /**
     * Projection handed to programsForDay as SQL column expressions, so the qualified S. names
     * have to match the aliases used inside that query.
     */
    private final String COLUMNS[] = new String[] {  "S._id", "localizedProgramsTitle", "startTime", "endTime", "favorite", 
    		"S.image", "general", "usedForMeetings", "meeting_state" };

	/**
	 * Everything goes into the arguments bundle rather than fields, so it is still there when the
	 * system recreates the fragment; tagsIds is only read back in FILTERS mode.
	 */
	public static SchedulePageListFragment newInstance(int eventId, Date d, int mode, HashSet<Integer> tagsIds) {
		SchedulePageListFragment frag = new SchedulePageListFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentDate", d);
        args.putInt("mode", mode);
        args.putInt("eventId", eventId);
        args.putSerializable("program_tags_ids", tagsIds);
        frag.setArguments(args);
        return frag;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View v = inflater.inflate(R.layout.list_activity, container, false);
		listView = (ListView)v.findViewById(R.id.list_view);
		// The empty view is shown by the ListView whenever the adapter reports no rows.
		listView.setEmptyView(v.findViewById(R.id.empty_view));
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so listView is already assigned when the adapter and listener
        // are attached.
        mScheduleAdapter = new ScheduleCursorAdapter(getActivity(), getCursor());
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setDividerHeight(LFUtils.getPixelsFromDp(getActivity(), 1));
        listView.setAdapter(mScheduleAdapter);
        listView.setOnItemClickListener(onItemClickListener);
    }
	
	/**
	 * Maps the mode onto query flags: FAVORITES gives (true, null, no tags), FILTERS gives (false,
	 * null, the stored tag set), and any other mode gives (false, Boolean.FALSE, no tags). The
	 * helper is released in finally even if the query throws, while the returned cursor stays with
	 * the caller.
	 */
	private Cursor getCursor() {
		SQLiteDataHelper dh = getHelperInternal();
		try {
			Bundle args = getArguments();
			int mode = args.getInt("mode");
			return dh.getPreparedQueries().programsForDay(
					Global.currentLanguage, args.getInt("eventId", 0),
					DateUtils.formatSqlDate((Date)args.getSerializable("currentDate")).substring(0, "yyyy-MM-dd".length()),
					mode == ScheduleDaysFragment.FAVORITES,
					(mode == ScheduleDaysFragment.FAVORITES || mode == ScheduleDaysFragment.FILTERS) ? null : Boolean.FALSE,
					mode == ScheduleDaysFragment.FILTERS ? (HashSet<Integer>)getArguments().getSerializable("program_tags_ids") : null,
					COLUMNS);
		} finally {
			if (dh != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Does nothing until onActivityCreated has built the adapter; changeCursor closes the previous
	 * cursor.
	 */
	public void update() {
		if (mScheduleAdapter != null)
			mScheduleAdapter.changeCursor(getCursor());
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	// The id argument is the row's _id from the cursor, cast to int. The title is
	    	// forwarded from the hosting activity's intent, and request code 10001 is delivered to
	    	// the activity's onActivityResult because the activity starts it.
	    	getActivity().startActivityForResult(new Intent(getActivity(), ProgramDetailsActivity.class)
	    			.putExtra("id", (int)id).putExtra("title", getActivity().getIntent().getStringExtra("title")),
	    			10001);
	    }
	};
}
