package com.zalsano.betonvereniging.studiedag.adapters.cyclicadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages that wrap around. With more than one real page the pager holds two extra ones: position 0
 * shows a copy of the last real page and the last position a copy of the first, and
 * CyclicViewPagerHandler jumps from a copy to the page it copies. Subclasses build the real pages
 * by one-based position: 1 is the first page, realCount the last.
 */
public abstract class CyclicViewPagerAdapter extends FragmentStatePagerAdapter {

    private int realCount;

    public CyclicViewPagerAdapter(FragmentManager fm, int realCount) {
        super(fm);
        this.realCount = realCount;
    }

    /**
     * The fragment of the real page at this one-based position.
     */
    protected abstract Fragment getFragmentForItem(int position);

    public int getRealCount() {
        return realCount;
    }

    @Override
    public int getCount() {
        return realCount > 1 ? realCount + 2 : realCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (realCount <= 1) {
            return getFragmentForItem(position + 1);
        }
        if (position == 0) {
            return getFragmentForItem(realCount);
        }
        if (position == realCount + 1) {
            return getFragmentForItem(1);
        }
        return getFragmentForItem(position);
    }
}
