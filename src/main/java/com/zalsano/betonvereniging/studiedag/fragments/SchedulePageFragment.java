/*
 * One day's page of the schedule: it loads that day's items with SchedulePageLoader and hands them
 * to a ScheduleView together with a start time chosen by the focus type. newInstance puts the
 * date, mode, event id, tag ids, focus and initial hours into the arguments. onCreate reads focus
 * and hours, onCreateView sets up the view, onActivityCreated starts the loader and onLoadFinished
 * fills the view. Clicks on items and on location titles are passed to the host activity, which
 * must implement SchedulePageProcessorActivity or attaching fails.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.loaders.SchedulePageLoader;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.widgets.ScheduleView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

// how the enclosed <ScheduleView/> is prepared 
public class SchedulePageFragment extends BaseFragment {
    public static final String ARG_CURRENT_DATE = "currentDate";
    public static final String ARG_INITIAL_FOCUS_TYPE = "initial_focus";
    private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

    public final static String ARG_PROGRAM_TAGS_IDS =
    		"program_tags_ids";

    public final static String ARG_EVENT_ID = "eventId";

    private ScheduleView mSchedule;
    private View mEmpty;
    private int nHoursOnScreenInitially;

    private SchedulePageFocus mInitialFocusType;

    /**
     * The focus is stored as its enum name; a null focus leaves the key out, and onCreate then
     * uses FOCUS_FIRST_ITEM.
     */
    public static SchedulePageFragment newInstance(int eventId, Date current, int mode, SchedulePageFocus schedulePageFocusType, HashSet<Integer> tagsIds, int nHoursOnScreenInitially) {
        SchedulePageFragment f = new SchedulePageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CURRENT_DATE, current);
        args.putInt("mode", mode);
        args.putInt(ARG_EVENT_ID, eventId);
        if(schedulePageFocusType != null)
            args.putString(ARG_INITIAL_FOCUS_TYPE, schedulePageFocusType.toString());
        args.putSerializable(ARG_PROGRAM_TAGS_IDS, tagsIds);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreenInitially);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nHoursOnScreenInitially = getArguments().getInt(ARG_HOURS_ON_SCREEN);
        try {
            // valueOf throws for a missing name (null) or an unknown one, and both cases fall back
            // to FOCUS_FIRST_ITEM.
            mInitialFocusType = SchedulePageFocus.valueOf(getArguments().getString(ARG_INITIAL_FOCUS_TYPE));
        } catch (Exception ex) {
            mInitialFocusType = SchedulePageFocus.FOCUS_FIRST_ITEM;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.schedule_page, container, false);
        mSchedule = (ScheduleView) content.findViewById(R.id.schedule_schedule);
        // Zero or a negative count falls back to one hour.
        mSchedule.setInitialNumHoursOnScreen(nHoursOnScreenInitially > 0 ? nHoursOnScreenInitially : 1);
        // The callbacks use mActivity, which is set in onAttach and cleared in onDetach.
        mSchedule.setOnItemClickListener(new ScheduleView.OnItemClickListener() {

			@Override
			public void onItemClicked(int itemId) {
				mActivity.onScheduleItemClicked(itemId);
			}

			@Override
			public void onTitleClicked(int locationId) {
				mActivity.onLocationTitleClicked(locationId);
			}
		});
        mEmpty = content.findViewById(R.id.schedule_page_empty);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's own LoaderManager with id 0 receives the arguments as the bundle, and
        // initLoader reuses an existing loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, getArguments(), mLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<SchedulePageLoader.Result> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<SchedulePageLoader.Result>() {
        @Override
        public Loader<SchedulePageLoader.Result> onCreateLoader(int id, Bundle bundle) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            // Date and event id come from the bundle and mode and tags from getArguments(); both
            // refer to the same arguments here.
            return new SchedulePageLoader(getActivity(), (Date) bundle.getSerializable(ARG_CURRENT_DATE), getArguments().getInt("mode"),
                    (HashSet<Integer>) getArguments().getSerializable(ARG_PROGRAM_TAGS_IDS),
                    bundle.getInt(ARG_EVENT_ID, 0));
        }

        @Override
        public void onLoadFinished(Loader<SchedulePageLoader.Result> loader, SchedulePageLoader.Result result) {
            if (result != null) {
            	// get dbHelper
    		    SQLiteDataHelper dbHelper = getHelperInternal();
    		    try {
					mEmpty.setVisibility(View.GONE);

					Date date = (Date) getArguments().getSerializable(ARG_CURRENT_DATE);
					List<ProgramModel> scheduleItems = result.getSchedules();
					// Sorted in place by ProgramModel's own ordering, so FOCUS_LAST_ITEM can take
					// the last index and getIndexFirstItemToBeShown scans in order.
					Collections.sort(scheduleItems);

					// The page's date is the default start and stays so when the day has no items.
					Date startTime = new Date(date.getTime());
					// if the list has items
					if(scheduleItems.size() > 0) {
						switch (mInitialFocusType) {
							case FOCUS_FIRST_ITEM:
								startTime = scheduleItems.get(getIndexFirstItemToBeShown(scheduleItems, date)).getStartTime();
								break;
							case FOCUS_LAST_ITEM:
								startTime = scheduleItems.get(scheduleItems.size() - 1).getStartTime();
								break;
							default:
								// getTime returns the current instant whatever zone the Calendar
								// has, so startTime becomes the current time.
								Calendar now = Calendar.getInstance(
										TimeZone.getTimeZone(
												ConfigUnits.getString(
														dbHelper, "eventsTimeZone")
										)
								);
								startTime = now.getTime();
								break;
						}
					}
					// The flag is true only for FOCUS_CURRENT_TIME; the event time zone name is
					// passed along with the data.
					mSchedule.setData(date, result.getTitles(), result.getSchedules(), startTime, mInitialFocusType == SchedulePageFocus.FOCUS_CURRENT_TIME, ConfigUnits.getString(dbHelper, "eventsTimeZone"));
    		    } finally {
    		        if (dbHelper != null) {
                        releaseHelperInternal();
    		        }
    		    }
            } else {
                // A null result shows the empty view instead of the schedule.
                mEmpty.setVisibility(View.VISIBLE);
            }
            if(getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<SchedulePageLoader.Result> loader) {
            // mEmpty is null if the loader resets before the view was created.
            if(mEmpty != null)
            	mEmpty.setVisibility(View.VISIBLE);
            if(getActivity() != null) {
            	getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    public interface SchedulePageProcessorActivity {
        void onScheduleItemClicked(int itemId);
        void onLocationTitleClicked(int locationId); 
    }

    public enum SchedulePageFocus {
        FOCUS_FIRST_ITEM,
        FOCUS_LAST_ITEM,
        FOCUS_CURRENT_TIME
    }

    private SchedulePageProcessorActivity mActivity;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Attaching to an activity that does not implement the interface throws, so item and title
        // clicks always have a receiver while attached.
        if (!(activity instanceof SchedulePageProcessorActivity))
            throw new IllegalArgumentException("Activity must implement SchedulePageProcessorActivity interface");
        
        mActivity = (SchedulePageProcessorActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Returns the first item that starts at or after targetDate, or that started before it and
     * ends more than 60000 ms (one minute) after it, and 0 if none qualifies. Example with a
     * midnight target: an item ending 30 s after midnight is skipped, and one running from 23:00
     * to 01:00 is chosen.
     */
    private int getIndexFirstItemToBeShown(List<ProgramModel> scheduleItems, Date targetDate) {
        for (int i = 0; i < scheduleItems.size(); i++)
            if (scheduleItems.get(i).getStartTime().getTime() >= targetDate.getTime() ||
				(scheduleItems.get(i).getStartTime().before(targetDate)
				
					// show the item only if it doesn't end within one minute
            	    && 
            	scheduleItems.get(i).getEndTime().getTime() - targetDate.getTime() > 60000 
                ))
                return i;

        return 0;
    }
}
