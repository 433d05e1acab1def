package com.zalsano.betonvereniging.studiedag.adapters.cyclicadapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Makes a pager of CyclicViewPagerAdapter pages wrap around: once a swipe has settled on the copy
 * at either end, the pager moves without animation to the real page the copy shows. A pager of
 * fewer than three pages has no copies and is left alone.
 */
public class CyclicViewPagerHandler implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int currentPosition = -1;

    public CyclicViewPagerHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (state != ViewPager.SCROLL_STATE_IDLE || adapter == null || !(adapter instanceof CyclicViewPagerAdapter)) {
            return;
        }
        int count = adapter.getCount();
        if (count < 3 || currentPosition < 0) {
            return;
        }
        if (currentPosition == 0) {
            viewPager.setCurrentItem(count - 2, false);
        } else if (currentPosition == count - 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
