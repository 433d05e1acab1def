/*
 * Shows a user's profile through NetworkingProfileFragment placed in the content container. It
 * shows the user from the intent extra, or the current user when the extra is absent. When a
 * returned result reports an update, a background task checks whether that user still exists. If
 * the user exists the fragment is refreshed; if not, the activity finishes with a removed result.
 * On back it returns whether the favourite changed to the caller.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.NetworkingProfileFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NetworkingProfileActivity extends BaseActivity {

    public static final String ARG_USER_ID = "user_id";

    private NetworkingProfileFragment fragment;

    /**
     * Id of the profile shown; -1 until onCreate sets it.
     */
    private int currentUserId = -1;

    /**
     * Set when an existence check starts and cleared on back, so a check that ends after back
     * neither refreshes nor finishes again.
     */
    private boolean diffUpdateRun = false;

    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    public boolean isHidingActionBar() {
        return true;
    }

    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = getIntent().getIntExtra(ARG_USER_ID, -1);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        String title = getIntent().getStringExtra("title");
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(62, dbHelper);
            }
            setTitle(title);
            // Tests for the extra's presence rather than for -1, so any id passed in the intent is
            // kept as given.
            if (!getIntent().hasExtra(ARG_USER_ID)) {
                currentUserId = NetworkingUtils.getCurrentUserId();
            }

        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        fragment = new NetworkingProfileFragment();
        fragment.setUserId(currentUserId);
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container,
                fragment).commit();
    }

    private void updateFragment() {
        if (fragment != null) {
            fragment.update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An update result is handled before a removal; only when it is not an update is removal
        // checked, which passes it on and closes this screen.
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        diffUpdateRun = true;
        new BaseAsyncTask<Boolean>() {
            @Override protected Boolean doInBackground(Void... params) {
                // The helper is obtained and released inside the background thread, paired through
                // OpenHelperManager.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(
                        NetworkingProfileActivity.this, SQLiteDataHelper.class);
                try {
                    MMUserModel userModel = dbHelper.getMMUserDAO().queryForId(currentUserId);
                    // No row for the id means the user no longer exists locally; onPostExecute
                    // then finishes with a removed result.
                    if (userModel == null) {
                        return false;
                    } else {
                        return true;
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (diffUpdateRun) {
                    if (result) {
                        updateFragment();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        if (fragment != null) {
            // Starts from the intent returned by getResultIntent when there is one, else a new
            // intent, and adds the favourite flag to it.
            Intent result = getResultIntent();
            if (result == null) {
                result = new Intent();
            }
            result.putExtra("favorite_is_changed",
                    fragment.isFavoriteChanged());
            setResult(10001, result);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        // Returns 0 until the fragment exists; after that it is the fragment's header height.
        return fragment != null ? fragment.getHeaderHeight() : 0;
    }
}
