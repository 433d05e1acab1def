/*
 * Shows a user's bucket goals in two swipeable tabs, an ongoing and a completed BucketsFragment,
 * held by a FragmentPageAdapter and labelled by a PagerSlidingTabStrip. onCreate reads the user id
 * and title from the intent and decides whether the list belongs to the current user, which gates
 * the add-goal button. Refreshing is lazy: updateFragments refreshes the visible tab at once and
 * only flags the other one in isNeedUpdateFragments, and the page listener refreshes a flagged tab
 * when it is selected. Any activity result triggers that refresh, and an updated or removed result
 * also starts a background check that the user still exists.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.FragmentPageAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.BucketsFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateFragmentsInterface;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;
import java.util.List;

public class BucketsActivity extends BaseActivity implements UpdateFragmentsInterface {

	public static final String USER_ID = "user_id";
	public static final String ARG_MY_BUCKETS = "my_buckets";

	private String title;
	private ArrayList<BaseFragment> fragments;
	private PagerSlidingTabStrip titles;
	private ViewPager viewPager;

	/**
	 * User whose buckets are shown, read from the USER_ID extra; it is -1 when the extra is
	 * absent, and onPerformDiffUpdatedResult treats -1 as a user that no longer exists.
	 */
	private int userId;
	private final int ON_GOING = 0;
	private final int COMPLETED = 1;
	private List<String> pageTitles = new ArrayList<String>();
	/**
	 * Per-tab refresh flags indexed by pager position (0 ongoing, 1 completed); the array length
	 * follows countOfFragments, so it has to match the number of fragments added in onCreate.
	 */
	private int countOfFragments = 2;
	private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

	private boolean isMyBuckets = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		userId = getIntent().getIntExtra(USER_ID, -1);
		setIsNeedUpdateFragments(false);
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			// A null or empty title extra falls back to LFUtils; the helper is released in the
			// finally block even if the lookup throws.
			if (TextUtils.isEmpty(title))
				title = LFUtils.getTitle(65, helper);
			this.title = title;
			setTitle(title);
			int currentUserId = NetworkingUtils.getCurrentUserId();
			// The list counts as the user's own when the id matches the logged-in user or when the
			// caller forces it with ARG_MY_BUCKETS; the flag is handed to both fragments.
			isMyBuckets = currentUserId == userId || getIntent().getBooleanExtra(ARG_MY_BUCKETS, false);
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}

		fragments = new ArrayList<BaseFragment>();

		BucketsFragment frag;
		
		frag = new BucketsFragment().setMode(BucketsFragment.Mode.ON_GOING, userId, isMyBuckets);
		fragments.add(frag);

		frag = new BucketsFragment().setMode(BucketsFragment.Mode.COMPLETED, userId, isMyBuckets);
		fragments.add(frag);

		// Titles are added in the same order as the fragments so that tab i labels fragment i.
		pageTitles.add(getString(R.string.bucket_tab_ongoing));
		pageTitles.add(getString(R.string.bucket_tab_completed));

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, pageTitles));

		titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
		titles.setBackgroundColor(getResources().getColor(R.color.tab_background));
		titles.setDividerColor(getActionBarBgColor());
		titles.setTextColor(getResources().getColor(R.color.tab_text));
		titles.setIndicatorColor(getActionBarBgColor());
		titles.setViewPager(viewPager);

		titles.setOnPageChangeListener(pagerListener);
		if (isMyBuckets) {
			Button addNewGoal = (Button) findViewById(R.id.add_new_goal);
			addNewGoal.setVisibility(View.VISIBLE);
			addNewGoal.setOnClickListener(onClickListener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.regular_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The visible tab is refreshed for every result, whatever the request or result code; the
		// existence check runs only for updated or removed results.
		updateFragments();
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Example: calling updateFragments while on tab 0 flags tab 1; swiping to tab 1 clears
			// the flag and refreshes it once, and swiping back to tab 0 refreshes nothing.
			if (isNeedUpdateFragments[position]) {
				isNeedUpdateFragments[position] = false;
				updateFragment(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private void setIsNeedUpdateFragments(boolean isNeedUpdate) {
		for (int i = 0; i < countOfFragments; i++) {
			isNeedUpdateFragments[i] = isNeedUpdate;
		}
	}

	private void updateFragment(int position) {
		// The cast assumes every page is a BucketsFragment, as onCreate builds them.
		BucketsFragment fragment = (BucketsFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
		fragment.update();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.add_new_goal:
				// When offline, a snackbar is shown and the details screen is not opened.
				if (!Network.isNetworkAvailable(BucketsActivity.this)) {
					CancelableSnackBar.make(getView(), BucketsActivity.this, R.string.network_unavailable,
							0).show();
					return;
				}
				Intent intent = new Intent(BucketsActivity.this, BucketDetailsActivity.class);
				intent.putExtra("title", getIntent().getStringExtra("title"));
				// Started for a result so that returning from it lands in onActivityResult and
				// refreshes the tabs.
				startActivityForResult(intent, 10001);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				// Runs off the main thread; an id of -1 short-circuits to false without calling
				// checkUserExist.
				return userId != -1 && NetworkingUtils.checkUserExist(BucketsActivity.this, userId);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// A user who no longer exists ends this screen with a removed result for the
				// caller.
				if (!result) {
					setResultRemoved();
					finish();
				}
			}
		}.safeExecute();
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.buckets_activity;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	public void updateFragments() {
		setIsNeedUpdateFragments(true);
		// The current tab is refreshed directly, so its flag is cleared to avoid a second refresh
		// when it is selected again.
		isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
		updateFragment(viewPager.getCurrentItem());
	}
}
