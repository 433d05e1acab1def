/*
 * Lists the days that have programme items as expandable groups, one per date, with at most one
 * group open at a time. onCreateView reads the distinct start days and then the distinct end days
 * through getCursor. When end days add dates not already among the start days, it replaces the
 * group cursor with a sorted cursor holding the union. That cursor feeds ProgramSessionAdapter,
 * and a child click opens the program details screen. The soft keyboard is hidden on both pause
 * and resume.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.ProgramSessionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class ScheduleSessionsFragment extends BaseFragment {

    private ExpandableListView mList;
    /**
     * -1 means no group has been expanded yet.
     */
    private int mLastExpandedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 
        final View mainView = inflater.inflate(R.layout.program_sessions_list, container, false); 
    	mList = (ExpandableListView)mainView.findViewById(R.id.program_sessions_list);
        mList.setEmptyView(mainView.findViewById(R.id.empty_view));
        
        mList.setGroupIndicator(null);
        // Accordion behaviour: with group 2 open, expanding group 4 collapses 2 and records 4;
        // re-expanding the same group collapses nothing.
        mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                if (mLastExpandedPosition != -1 && groupPosition != mLastExpandedPosition) {
                	mList.collapseGroup(mLastExpandedPosition);
                }
                mLastExpandedPosition = groupPosition;
            }
        });
        mList.setOnChildClickListener(programListener);
        	
        // true selects start days; the end days are read into a second cursor further down.
        Cursor cursor = getCursor(true);
        ProgramSessionAdapter adapter = new ProgramSessionAdapter(getActivity());
        try{
        ArrayList<Date> dates = new ArrayList<Date>();
        // The TreeSet keeps the date strings unique and sorted; since each has the form
        // "yyyy-MM-dd 00:00:00.000", string order is also chronological order.
        TreeSet<String> datesTree = new TreeSet<String>();
        boolean addNewItems = false;
        // read start time values
        if (cursor.moveToFirst()) {
        	do {
        		// Column 0 is the single distinct-day expression built in getCursor.
        		String tempDate = cursor.getString(0);
        		dates.add(DateUtils.parseSqlDate(tempDate));
        		datesTree.add(tempDate);
        	} while (cursor.moveToNext());
        }
        // read end time values
        Cursor cursor1 = getCursor(false);
        try {
		if (cursor1.moveToFirst()) {
			do {
				String tempDate = cursor1.getString(0);
				Date date = DateUtils.parseSqlDate(tempDate);
				// Date equality compares time values, so an end day already seen as a start day is
				// skipped. An item starting on day A and ending on day B adds only B and sets
				// addNewItems.
				if (!dates.contains(date)) {
					dates.add(date);
					datesTree.add(tempDate);
					addNewItems = true;
				}
			} while (cursor1.moveToNext());
		}
		if (addNewItems) {
			// The rows follow TreeSet order, so the rebuilt groups are sorted; the start-day
			// cursor is closed before it is replaced.
			MatrixCursor mx = new MatrixCursor(new String[] {"row1"});
			ArrayList<String> datesArray = new ArrayList<String>(datesTree);
			for (int i = 0; i < datesArray.size(); ++i) {
				mx.addRow(new Object[] {datesArray.get(i)});
			}
			cursor.close();
			cursor = new MergeCursor(new Cursor[] {mx});
		}
        } finally {
        	cursor1.close();
        }
        }catch (Exception e) {
        	e.printStackTrace();
		}
        adapter.setGroupCursor(cursor);
        mList.setAdapter(adapter);
        
		return mainView;
	 }

	@Override
	public void onPause() {		
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onResume() {		
		super.onResume();
		ViewUtils.hideSoftKeyboard(activity);
	}
	
	/**
	 * The select expression keeps the first ten characters of startTime or endTime and appends '
	 * 00:00:00.000', reducing every timestamp to midnight of its day. distinct then leaves one row
	 * per day.
	 */
	private Cursor getCursor(boolean groupByStartTime) {
		SQLiteDataHelper dh = getHelperInternal();
		try {
			return dh.getPreparedQueries().programDays(
					Global.currentLanguage,0,false,true,null,
					groupByStartTime ? false : true,
					"distinct substr(" + (groupByStartTime ? "startTime" : "endTime") + ", 1, " + "yyyy-MM-dd".length() + ") || ' 00:00:00.000'");
		} finally {
			if (dh != null) {
				releaseHelperInternal();
			}
		}
	}
	
	private ExpandableListView.OnChildClickListener programListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			getActivity().startActivityForResult(
					new Intent(activity, ProgramDetailsActivity.class)
							.putExtra("id", (int) id)
							.putExtra(
									"title",
									getActivity().getIntent().getStringExtra(
											"title")),
					10001);
			// Returning true marks the click as handled; id is the child row's id, cast to int for
			// the extra.
			return true;
		}
	};

	

}
