/*
 * Pages a list of button model ids through a cyclic pager. Each page gets a MainButtonsFragment
 * holding its chunk of ids, and a type argument of 1001 when buttonType is 0 or 1002 otherwise.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsano.betonvereniging.studiedag.adapters.cyclicadapter.CyclicViewPagerAdapter;
import com.zalsano.betonvereniging.studiedag.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter2 extends CyclicViewPagerAdapter {
	private int[] mPagesModelIds;
	private int buttonsCount;
	private int buttonType;

	public MainButtonsAdapter2(FragmentManager fm, int[] pagesModelIds, int buttonType, int buttonsCount) {
		// The page count is ceil(n / buttonsCount). For example, 10 ids at 4 per page gives
		// 2.5, so 3 pages. 8 ids gives 2, so 2 pages.
		super(fm, (int) Math.ceil((double) pagesModelIds.length / buttonsCount));
		this.mPagesModelIds = pagesModelIds;
		this.buttonType = buttonType;
		this.buttonsCount = buttonsCount;
	}

	@Override
	protected Fragment getFragmentForItem(int position) {
		Fragment fragment = new MainButtonsFragment();
		Bundle b = new Bundle();

		// Pages are counted from 1 here, so position 1 starts at index 0. With 10 ids at 4 per
		// page, position 3 gives start 8 and end 10 - 8 = 2, which is under 4. end then becomes
		// 10, and the page gets ids 8 and 9.
		int start = (position-1) * buttonsCount, end = mPagesModelIds.length - start;
		if (end >= buttonsCount)
			end = start + buttonsCount;
		else
			end += start;

		b.putIntArray(MainButtonsFragment.ARG_MODEL_IDS, Arrays.copyOfRange(mPagesModelIds, start, end));

		b.putInt(MainButtonsFragment.ARG_TYPE, buttonType == 0 ?
				1001
				: 1002);

		fragment.setArguments(b);
		return fragment;
	}
}
