/*
 * Hosts a ToastDialog that shows the text passed in the intent's "message" extra, and leaves the
 * activity through onBackPressed when the dialog is cancelled. The remaining overrides turn off
 * the action bar and cross navigation.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.ToastDialog;

public class ToastActivity extends BaseActivity {
    public static final String ARG_MESSAGE = "message";

    /**
     * Cancelling the dialog closes this activity as well.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getIntent().getStringExtra(ARG_MESSAGE);
        // The message is null when the caller set no "message" extra.
        new ToastDialog(this, message, cancelListener);
    }

    @Override
    protected boolean shouldAddActionBar() {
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
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
