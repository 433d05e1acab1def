/*
 * Shows one content page, picked by the "id" extra, inside a ContentPageFragment. When the
 * INFO_PAGES extra is true, the action bar is hidden and cross navigation is prohibited. After a
 * started activity reports an update or removal, a background task looks the page id up in the
 * local database and then either refreshes the fragment or finishes with a removed result. Back
 * presses go to the fragment while its video is full screen.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ContentPageFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ContentPageActivity extends BaseActivity {

	public static final String TITLE = "title";
	public static final String INFO_PAGES = "prohibit_navigation";

	private int id;

	private boolean infoPage;
	
	private ContentPageFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getExtras().getString(TITLE);
		id = getIntent().getIntExtra("id", -1);

		infoPage = getIntent().getBooleanExtra(INFO_PAGES, false);
		
		setTitle(title);
		// setData receives !infoPage and infoPage, so those two flags are always opposite.
		fragment = new ContentPageFragment().setData(this.id, title, true, !infoPage, infoPage);
		getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
		
		if(infoPage) {
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.hide();
			}
		}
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
	public boolean isCrossNavigationProhibited() {
		// The extra decides when present; otherwise the base class value is used.
		return getIntent().getBooleanExtra(INFO_PAGES, super.isCrossNavigationProhibited());
	}
	
	@Override
	public void onBackPressed() {
		if(fragment != null) {
			// While the fragment's video is full screen, back is handed to the fragment instead of
			// closing the activity.
			if(fragment.getTubeFullScreen()){
				fragment.onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		new BaseAsyncTask<Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The helper is taken and released on the background thread; the finally block
				// releases it even when the query throws.
				SQLiteDataHelper helper = OpenHelperManager.getHelper(ContentPageActivity.this,
						SQLiteDataHelper.class);
				boolean result = false;
				try {
					List<ContentPageModel> contentPages = helper.getContentPagesDAO().queryForEq(
							"_id", id);
					// True when at least one row has a matching _id.
					result = !(contentPages == null || contentPages.size() == 0);

				} finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// diffUpdateRun comes from the base class; when it is false the query result is
				// dropped.
				if (!diffUpdateRun) {
					return;
				}
				if (result) {
					updateContentPageFragment();
				} else {
					// The page is gone from the database, so the caller is told it was removed and
					// this screen closes.
					setResultRemoved();
					finish();
				}
			}
		}.execute();
	}

	private void updateContentPageFragment() {
		if (fragment != null) {
			fragment.update();
		}
	}
}
