/*
 * Pages a schedule by day, with one page per date in the list. Each page is either a
 * SchedulePageFragment or a SchedulePageListFragment, chosen by the calendarView flag. Fragments
 * are tracked by position from instantiateItem until destroyItem, so updateFragmentByPosition can
 * refresh a live list page.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.SchedulePageFragment;
import com.zalsano.betonvereniging.studiedag.fragments.SchedulePageListFragment;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {

    private FragmentManager mManager;
    private List<Date> mDates;
    /**
     * Fragments currently instantiated, keyed by page position.
     */
    private SparseArray<BaseFragment> mFragments;
    private int mode;
    private HashSet<Integer> programWithTagsIds;
    private int eventId;
    /**
     * If calendarView is enabled, pages show the calendar view instead of the list
     */
    private boolean calendarView;
    private int nHoursOnScreenInitial;
    /**
     * See SchedulePageFragment.SchedulePageFocus description for details
     */
    SchedulePageFragment.SchedulePageFocus argPageFocusType;

    public SchedulePageAdapter(FragmentManager fm, List<Date> dates, int mode, HashSet<Integer> programWithTagsIds, int eventId, boolean calendarView, int nHoursOnScreenInitial) {
        super(fm);
        mManager = fm;
        mDates = dates;
        mFragments = new SparseArray<>();
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.eventId = eventId;
        this.calendarView = calendarView;
        this.nHoursOnScreenInitial = nHoursOnScreenInitial;
    }

    /**
     * getItem reads this value when a page's fragment is created, so the call only affects pages
     * made afterwards.
     */
    public void setSchedulePageFocusArgument(SchedulePageFragment.SchedulePageFocus inPageFocusType) {
        argPageFocusType = inPageFocusType;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no fragment states for later restoration.
        return null;
    }

    public Date getDate(int index) {
        // Returns null when no date list was given; an out-of-range index still throws from the
        // list.
        return mDates == null ? null : mDates.get(index);
    }

    @Override
    public Fragment getItem(int position) {
        return calendarView
                ? SchedulePageFragment.newInstance(eventId, mDates.get(position), mode, argPageFocusType, programWithTagsIds, nHoursOnScreenInitial)
                : SchedulePageListFragment.newInstance(eventId, mDates.get(position), mode, programWithTagsIds);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside the date list give an empty title instead of throwing.
        return position < 0 || position > mDates.size() - 1 ? "" :
                DateUtils.PROGRAMS_TO_DATE.format(mDates.get(position));
    }

    @Override
    public int getCount() {
        return mDates.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the fragment in its own transaction and drops it from the map before the
        // superclass runs.
        mManager.beginTransaction().remove(mFragments.get(position)).commit();
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public void updateFragmentByPosition(int position) {
        BaseFragment fragment = mFragments.get(position);
        // Only list pages are refreshed. In calendar mode, or for a page not currently
        // instantiated, nothing happens.
        if (fragment != null && !calendarView) {
            ((SchedulePageListFragment) fragment).update();
        }
    }

}
