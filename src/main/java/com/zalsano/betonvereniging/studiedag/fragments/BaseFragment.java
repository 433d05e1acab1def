/*
 * Shared base for the app's fragments: it keeps the host activity as a BaseActivity from attach
 * onward, offers empty hooks that subclasses override for back handling, refreshing and
 * visibility, and wraps ORMLite's OpenHelperManager so subclasses can get the database helper.
 * Each getHelperInternal call is meant to be paired with a release, as the subclasses do in
 * finally blocks.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    public static final String ARG_MODE = "mode";
    public static final String ARG_EVENT_ID = "event_id";

    protected void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideSoftKeyboard(getActivity());
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host is not a BaseActivity, and activity stays
        // null until attach, so hideKeyboard and setTitle must not run before then.
        this.activity = (BaseActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Returning false leaves the back press to the host; subclasses return true to consume it.
     */
    public boolean consumeBackEvent() {
        return false;
    }

    public void refreshState() {
    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public void onInvisible() {
    }

    public void onVisible() {
    }

    public View getRootView() {
        return getView();
    }

    protected SQLiteDataHelper getHelperInternal() {
        return OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }
}
