package com.zalsano.betonvereniging.studiedag.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalsano.betonvereniging.studiedag.fragments.MainButtonsFragment;

import java.util.Arrays;

/**
 * A pager of one page per chunk of button ids; the last page holds what remains.
 */
public class MainButtonsAdapter extends FragmentStatePagerAdapter {

    private int[] mPagesModelIds;
    private int buttonsCount;
    private int buttonType;
    private Fragment fragment;

    public Fragment getFragment() {
    	return fragment;
    }
    
	public MainButtonsAdapter(FragmentManager fm, int[] pagesModelIds, int buttonType, int buttonsCount) {
		super(fm);
        this.mPagesModelIds = pagesModelIds;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment = new MainButtonsFragment();
		Bundle b = new Bundle();

		// Takes one chunk, capped at the array end. For example, 10 ids with 4 per page at
		// position 2 gives start 8, only 2 remain, so end is 10.
		int start = position * buttonsCount, end = mPagesModelIds.length - start;
		if (end >= buttonsCount)
			end = start + buttonsCount;
		else
			end += start;

		b.putIntArray(MainButtonsFragment.ARG_MODEL_IDS, Arrays.copyOfRange(mPagesModelIds, start, end));

		// The fragment gets type 1001 when buttonType is 0, and 1002 for any other value.
		b.putInt(MainButtonsFragment.ARG_TYPE, buttonType == 0 ? 
				1001
				: 1002);

		fragment.setArguments(b);

        // Keeps the most recently created fragment for getFragment(), until a page is shown.
        this.fragment = fragment;

		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// getFragment() gives the page that is shown.
		this.fragment = (Fragment) object;
	}

	@Override
	public int getCount() {
		return (mPagesModelIds.length + buttonsCount - 1) / buttonsCount;
	}
}
