/*
 * Shows an event's program as one swipeable page per calendar day, with a tab strip of day titles,
 * or an empty view when no days are found. onActivityCreated prepares the tabs and calls loadData,
 * which starts DataLoaderTask with the mode from the arguments: full program, favorites or tag
 * filtered. The task queries the distinct days on which items start and end, sorts them and builds
 * a SchedulePageAdapter from them in the background. Back on the UI thread it picks the page to
 * open and the focus for the pages from today's date in the configured event time zone. In FILTERS
 * mode the options menu offers a tag search that opens SelectTagsActivity, and subTitle, set while
 * loading, is pushed to the host activity once pages appear.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramActivity;
import com.zalsano.betonvereniging.studiedag.activities.SelectTagsActivity;
import com.zalsano.betonvereniging.studiedag.adapters.SchedulePageAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleDaysFragment extends BaseFragment {

	/**
	 * Mode values for newInstance; they choose which day queries DataLoaderTask runs and are
	 * forwarded to SchedulePageAdapter.
	 */
	public final static int FULL = 1007;
	public final static int FAVORITES = 1008;
	public final static int FILTERS = 1009;

	private final static String MODE = "mode";
	private final static String EVENT_ID = "event_id";
	private static final String ARG_HOURS_ON_SCREEN = "nHoursOnScreen";

	/**
	 * SQL column expression that keeps the first ten characters of startTime, the day part, and
	 * appends a zero time, so each day comes back once as a midnight string that
	 * DateUtils.parseSqlDate can read.
	 */
	private final String START_TIME = String.format(
			"distinct substr(%s, 1, 10) || ' 00:00:00.000'",
			"startTime");
	/**
	 * Same cut on endTime, so days on which items only end also get a page.
	 */
	private final String END_TIME = String.format(
			"distinct substr(%s, 1, 10) || ' 00:00:00.000'",
			"endTime");

	private ViewPager mPages;
	private PagerSlidingTabStrip mTitles;
	private View mEmpty;

	private String subTitle = null;
    /**
     * Initial number of hours shown on screen, read from the arguments and handed to the adapter
     * for every day page.
     */
    private int nHoursOnScreenInitial;

	/**
	 * Any mode other than FULL, FAVORITES or FILTERS makes the loader return no adapter, and the
	 * empty view is shown.
	 */
	public static ScheduleDaysFragment newInstance(int mode, int eventId, int nHoursOnScreen) {
		ScheduleDaysFragment f = new ScheduleDaysFragment();
		Bundle args = new Bundle();
		args.putInt(MODE, mode);
		args.putInt(EVENT_ID, eventId);
        args.putInt(ARG_HOURS_ON_SCREEN, nHoursOnScreen);
		f.setArguments(args);
		return f;
	}

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nHoursOnScreenInitial = getArguments().getInt(ARG_HOURS_ON_SCREEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.schedule_days, container, false);
		mPages = (ViewPager) content.findViewById(R.id.schedule_days_pages);
		mTitles = (PagerSlidingTabStrip) content.findViewById(R.id.schedule_days_titles);
		mEmpty = content.findViewById(R.id.schedule_days_empty);
		setHasOptionsMenu(true);
		return content;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LFUtils.prepareTabsView(getActivity(), mTitles,
				getArguments().getInt(EVENT_ID, 0));

		// -1 means there is no earlier page to restore, so onPostExecute opens the page it derives
		// from today's date.
		loadData(-1);
	}

	/**
	 * moveToCurrentItem is the page index to reopen after a reload, for example from
	 * getCurrentItem, or -1; a detached fragment skips loading.
	 */
	public void loadData(int moveToCurrentItem) {
		if(getActivity() == null)
			return;

		// Every getHelper here is matched by releaseHelper in the finally block, even if creating
		// or starting the task throws.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
	    try {
		    new DataLoaderTask(dbHelper, getArguments().getInt(MODE), moveToCurrentItem)
		    	.execute();
	    } finally {
	        if (dbHelper != null) {
	        	OpenHelperManager.releaseHelper();
	        }
	    }
	}

	public String getSubTitle() {
		return subTitle;
	}

	// add the tags filter item to the menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// The event id comes from the activity's intent, not from the fragment arguments, and the
		// menu is inflated only in FILTERS mode when tags of action type 1 are visible for that
		// event; the search item takes its title from the look-and-feel record with id 103.
		SQLiteDataHelper dbHelper = getHelperInternal();
	    try {
			// get event_id from the calling activity
			final int eventID = getActivity().getIntent().getIntExtra(EVENT_ID, 0);
			// if mode is FILTERS and tags are visible create the menu with search icon
			if (getArguments().getInt(MODE) == FILTERS
	                && dbHelper.getPreparedQueries()
					        .tagsIsVisible(1, eventID, Global.currentLanguage, true)) {
				inflater.inflate(R.menu.filter_activity, menu);
				
				MenuItem item_search = menu.findItem(R.id.action_search_tags);
				
				LFModel model = dbHelper.getLooknFeelDAO().queryForId(103);
				
				item_search.setTitle(model.getTitle());
			}
	    } finally {
	        if (dbHelper != null) {
	        	releaseHelperInternal();
	        }
	    }
	}

	/**
	 * The tag search goes through the activity's startActivityForResult, so the result arrives in
	 * the activity's onActivityResult under REQUEST_SELECT_TAGS; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = true;
		switch (item.getItemId()) {
		
	
		case R.id.action_search_tags:
			// get tags from event_id from activity
			int event_id = getActivity().getIntent().getIntExtra(EVENT_ID, 0);
			// start SelectTagsActivity
			getActivity().startActivityForResult(new Intent(getActivity(), SelectTagsActivity.class)
															.putExtra("action_type", 1) 
															.putExtra(EVENT_ID, event_id)
															, ProgramActivity.REQUEST_SELECT_TAGS);
			break;

		default:
			found = super.onOptionsItemSelected(item);
			break;
		}

		return found;
	}

	/**
	 * Returns -1 before the view exists, which loadData treats as "no page to restore".
	 */
	public int getCurrentItem() {
        return mPages != null ? mPages.getCurrentItem() : -1;
	}
	
	/**
	 * Matches pages by the first ten characters of the formatted SQL date, the day, and refreshes
	 * only the first matching page; it does nothing if there is no view, no adapter or no page for
	 * that day.
	 */
	public void updateFragmentByDate(Date date) {
		if(mPages != null) {
			
			// get the adapter
			SchedulePageAdapter adapter = (SchedulePageAdapter) mPages.getAdapter();
			
			if(adapter == null)
				return;
			
			// convert date to string and read just the day
			String tempDate = DateUtils.formatSqlDate(date).substring(0, 10);
			
			// search in adapter (there is a page for every day)
			for (int i = 0; i < adapter.getCount(); i++) {
				
				// substr to get date
				String pageDate = DateUtils
									.formatSqlDate(adapter.getDate(i))
									.substring(0, 10);
				
				// compare on first 10 letters, the day
				if(pageDate.equals(tempDate)) {
					// update page in adapter
					adapter.updateFragmentByPosition(i);
					return;
				}
			}
		}
	}

	/**
	 * Runs onPreExecute (progress on), doInBackground (queries), onProgressUpdate (subtitle,
	 * FILTERS only) and onPostExecute (binding) in that order.
	 */
	private class DataLoaderTask
	extends AsyncTask<Long, Boolean, SchedulePageAdapter> {

		private SQLiteDataHelper dbHelper;
		private int mode, moveToCurrentItem;

		public DataLoaderTask(SQLiteDataHelper dbHelper, int mode, int moveToCurrentItem){
			this.dbHelper = dbHelper;
			this.mode = mode;
			this.moveToCurrentItem = moveToCurrentItem;
		}

		@Override
		protected void onPreExecute() {
			activity.updateProgressBarVisibility(true);
		}
		
		@Override
		protected void onProgressUpdate(Boolean... values) {
			// A non-empty saved tag selection sets the "filter on" subtitle; an empty one clears
			// it to null.
			subTitle = 
				values[0] ? getString(R.string.tags_filter_on)
							: null;
		}

		@Override
		protected SchedulePageAdapter doInBackground(Long... params) {
			// Stays null for an unknown mode or after an exception, and onPostExecute shows the
			// empty view for null.
			SchedulePageAdapter adapter = null;
			
			try {
				final List<Date> days = new ArrayList<Date>();

				final int eventId = getArguments().getInt(EVENT_ID, 0);

				Cursor c;
				
			    HashSet<Integer> savedItemsWithTagsIds = null;
				
				// First pass, the days on which items start; FILTERS first loads the saved tag ids
				// so both passes use the same set.
				switch (mode) {
				case FAVORITES:
					c = dbHelper.getPreparedQueries()
								.programDays(Global.currentLanguage, eventId, true, 
									null, null, false, START_TIME);
					break;
	
				case FULL:
					c = dbHelper.getPreparedQueries()
								.programDays(Global.currentLanguage, eventId, false, 
									false, null, false, START_TIME);
					break;
					
				case FILTERS:
					savedItemsWithTagsIds = dbHelper.getPreparedQueries()
					  		// 1: tags related to program items
			                .tagsByActionType(1, null, null, 
			                		eventId, Global.currentLanguage, true, true, true);
					
				    // Published from the background thread so onProgressUpdate sets subTitle on
				    // the UI thread before onPostExecute reads it.
				    publishProgress(new Boolean[] {!savedItemsWithTagsIds.isEmpty()});
	
					c = dbHelper.getPreparedQueries()
						.programDays(Global.currentLanguage, eventId, false, 
								null, 	// isFavorite = null to return favorite or not
								savedItemsWithTagsIds, false, START_TIME);
					break;
					
				default:
					c = null;
				}
	
				// An unknown mode returns here, so the second pass below is only reached with a
				// cursor.
				if (c == null)
					return adapter;
				
				try {
					// Column 0 is the day string from START_TIME; an empty cursor leaves the list
					// empty.
					if (c.moveToFirst()) {
						do {
							final Date day = DateUtils
									.parseSqlDate(c.getString(0));
	
							days.add(day);
	
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}

				// also collect the days on which items end
				
				switch (mode) {
				case FAVORITES:
					c = dbHelper.getPreparedQueries()
								.programDays(Global.currentLanguage, eventId, true, 
										null, null, true, END_TIME);
					break;
	
				case FULL:
					c = dbHelper.getPreparedQueries()
								.programDays(Global.currentLanguage, eventId, false, 
										false, null, true, END_TIME);
					break;
					
				case FILTERS:
					c = dbHelper.getPreparedQueries()
								// we check for midnight only on items which have tags selected
								.programDays(Global.currentLanguage, eventId, false, 
										null, 	// isFavorite = null to return favorite or not
										savedItemsWithTagsIds, true, END_TIME);
					break;
					
				default:
					c = null;
				}
	
				
				// c cannot be null here: the second switch yields null only for modes the first
				// pass already returned on.
				try {
					if (c.moveToFirst()) {
						do {
							final Date day = DateUtils
									.parseSqlDate(c.getString(0));
	
							// add the day only if it is not collected yet
							if (!days.contains(day))
								days.add(day);
	
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}

				// sort to confirm dates are in right order from left to right
				Collections.sort(days);
	
				// The calendar flag is always false in FILTERS; otherwise FAVORITES reads
				// myScheduleCalendarView and FULL reads scheduleCalendarView.
				adapter = new SchedulePageAdapter(getChildFragmentManager(), days, mode, 
								savedItemsWithTagsIds, eventId,
								// disable calendar functions if in filters mode
								mode != FILTERS &&
								(mode == FAVORITES ?
										// check my scheduleCalendarView param
						                ConfigUnits.getBoolean(dbHelper, "myScheduleCalendarView")
										 :
											// else check full program scheduleCalendarView param
                                            ConfigUnits.getBoolean(dbHelper, "scheduleCalendarView")), nHoursOnScreenInitial);

			} catch (Exception e) {
				// Any failure in a query, in parsing or in reading the config leaves adapter null,
				// which shows the empty view.
				e.printStackTrace();
			}

			return adapter;
		}

		@Override
		protected void onPostExecute(final SchedulePageAdapter adapter) {
			// Pages are shown only when at least one day was found; otherwise the empty view
			// replaces pager and tabs.
			if (adapter != null && adapter.getCount() > 0) {
				if(!isHidden() && getActivity() != null)
                                ((BaseActivity) getActivity()).setSubTitle(subTitle);

				mEmpty.setVisibility(View.GONE);
				mPages.setVisibility(View.VISIBLE);
				mTitles.setVisibility(View.VISIBLE);

				final Calendar c;
				long t;

				int i, pageIndexToSet = 0;

				SchedulePageFragment.SchedulePageFocus inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;

				// A page has to be chosen only with more than one day; a single day stays at index
				// 0 with FOCUS_FIRST_ITEM.
				if (adapter.getCount() > 1) {

					// Device local time minus the device zone offset gives UTC, then the raw
					// offset of eventsTimeZone is added; the raw offset leaves out daylight
					// saving. Example: device at UTC+2 shows 14:00, UTC is 12:00, and with an
					// event zone of +1 h the calendar holds 13:00 before it is cut to midnight.
					c = Calendar.getInstance();
					// current UTC time
					t = c.getTime().getTime()
							- c.getTimeZone().getOffset(c.getTimeInMillis());
					
					// set c to config time offset
					SQLiteDataHelper dbHelper = getHelperInternal();
				    try {
						c.setTime(new Date(TimeZone.getTimeZone(
							    	    ConfigUnits.getString(dbHelper, "eventsTimeZone"))
							    	    .getRawOffset() + t
							    	    ));
				    } finally {
				        if (dbHelper != null) {
				        	releaseHelperInternal();
				        }
				    }

					//Set all the time to zero to verify only the date
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					t = c.getTimeInMillis();

					// now is midnight of the event-zone day, so it compares directly with the
					// midnight dates of the pages.
					final Date now = c.getTime();

					// Example with days D1, D3 and D5: before D1 opens page 0 on its first item,
					// D3 opens page 1 at the current time, D4 opens page 2 on its first item, and
					// after D5 opens page 2 on its last item.
					if(now.getTime() < adapter.getDate(0).getTime()) {
						pageIndexToSet = 0;
						inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
					}
					// if and only if the last item is in the past, we scroll to the last page
					else if(now.getTime() <= adapter.getDate(adapter.getCount() - 1).getTime()) {
						boolean inDay = false;

						// look for the page of the current day
						for (i = 0; i < adapter.getCount(); i++) {
							t = adapter.getDate(i).getTime();

							if (t == now.getTime()) {
								inDay = true;
								pageIndexToSet = i;
								inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_CURRENT_TIME;
								break;
							}
						}

						// Here now is before the last day and matches no page, so this loop always
						// finds a later page.
						if (!inDay) {
							for (i = 0; i < adapter.getCount(); i++) {
								t = adapter.getDate(i).getTime();

								if (t > now.getTime()) {
									pageIndexToSet = i;
									inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
									break;
								}
							}
						}
					}
					else {
						pageIndexToSet = adapter.getCount() - 1;
						inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_LAST_ITEM;
					}

				// just one page available
				} else if(adapter.getCount() == 1){
					inPageFocusType = SchedulePageFragment.SchedulePageFocus.FOCUS_FIRST_ITEM;
				}

				// The focus is stored before the adapter is attached to the pager.
				adapter.setSchedulePageFocusArgument(inPageFocusType);

				// set adapter to the pages view
				mPages.setAdapter(adapter);
				// PagerSlidingTabStrip.setViewPager needs a pager that already has an adapter, so
				// it comes after setAdapter.
				mTitles.setViewPager(mPages);

				// A requested index that no longer exists falls back to the computed page; for
				// example, 4 with three pages opens pageIndexToSet.
				if(moveToCurrentItem == -1)
					mPages.setCurrentItem(pageIndexToSet);
				else {
					// avoid error changing pages
					int pageCounts = mPages.getAdapter().getCount();
					// if collection is empty or the current item is greater than 
					// adapter count goes back to index set
					if(pageCounts == 0 || 
							moveToCurrentItem >= pageCounts) {
						mPages.setCurrentItem(pageIndexToSet);
					} else {
						mPages.setCurrentItem(moveToCurrentItem);
					}
				}
			} else {
				mEmpty.setVisibility(View.VISIBLE);
				mPages.setVisibility(View.GONE);
				mTitles.setVisibility(View.GONE);
			}

			// Progress is turned off in both the pages and the empty branch.
			if (activity != null)
				activity.updateProgressBarVisibility(false);
		}
	}
}
