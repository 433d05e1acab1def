package com.zalsano.betonvereniging.studiedag.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;

import java.util.List;

/**
 * Pages of a tabbed module: page i shows fragments[i] under pageTitles[i]. The activity keeps both
 * lists and may add or remove a page (the filter tab) and then call notifyDataSetChanged.
 */
public class FragmentPageAdapter extends FragmentStatePagerAdapter {

    private List<? extends BaseFragment> fragments;
    private List<String> pageTitles;

    public FragmentPageAdapter(FragmentManager fm, List<? extends BaseFragment> fragments, List<String> pageTitles) {
        super(fm);
        this.fragments = fragments;
        this.pageTitles = pageTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < pageTitles.size() ? pageTitles.get(position) : null;
    }

    /**
     * A page whose fragment has left the list is dropped, one that moved is shown at its new place.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }
}
