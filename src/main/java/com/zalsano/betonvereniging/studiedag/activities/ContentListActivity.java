/*
 * Hosts one ContentListFragment for the action type given in the intent. The title comes from the
 * "title" extra or, when that is empty, from LFUtils for the same action type. When a started
 * activity reports an updated or removed result, the hosted fragment is asked to update.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ContentListFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

public class ContentListActivity extends BaseActivity {

	public static final String ACTION_TYPE = "action_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		SQLiteDataHelper helper = getHelperInternal(this);
		try {
			if (TextUtils.isEmpty(title))
				title = LFUtils.getTitle(getIntent().getIntExtra(ACTION_TYPE, -1), helper);
		} finally {
			if (helper != null)
				releaseHelperInternal();
		}
		setTitle(title);
		ContentListFragment fragment = new ContentListFragment().setData(getIntent().getIntExtra(ACTION_TYPE, -1),
				true);
		// The fragment goes into top_content_container, which is where onPerformDiffUpdatedResult
		// looks it up again.
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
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
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
		// The lookup can come back empty or with another fragment type, and in that case no update
		// is made.
		if (fragment != null && fragment instanceof ContentListFragment) {
			((ContentListFragment) fragment).update();
		}
	}
}
