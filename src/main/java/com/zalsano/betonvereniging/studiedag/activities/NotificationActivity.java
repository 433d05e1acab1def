package com.zalsano.betonvereniging.studiedag.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.service.NotificationsFragment;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.NotificationDialog;

/**
 * The notifications list, opened for a push notification with content. The content (image, video,
 * web page or content page, by the "mode" extra) opens at once, or with "show_dialog" after the
 * user agrees in a NotificationDialog that shows the notification's title and message. A message
 * without content is shown in a dialog with "show_dialog".
 */
public class NotificationActivity extends BaseActivity {

    private NotificationsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(LFUtils.getTitle(53, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        fragment = new NotificationsFragment().setData(getIntent().getIntExtra("event_id", 0));
        getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container, fragment).commit();
        if (savedInstanceState == null) {
            showContent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showContent(intent);
    }

    private void showContent(Intent intent) {
        int mode = intent.getIntExtra(NotificationDialog.MODE, -1);
        String title = intent.getStringExtra(NotificationDialog.TITLE);
        if (mode == -1) {
            // A plain message (an area's action while the app is in front) is shown with an OK button.
            if (intent.getBooleanExtra("show_dialog", false)) {
                new AlertDialog.Builder(this).setTitle(title).setMessage(intent.getStringExtra(NotificationDialog.MESSAGE))
                        .setPositiveButton(R.string.ok, null).show();
            }
            return;
        }
        String url = intent.getStringExtra(NotificationDialog.URL);
        int contentPageId = intent.getIntExtra(NotificationDialog.CONTENT_PAGE_ID, 0);
        if (intent.getBooleanExtra("show_dialog", false)) {
            new NotificationDialog(this, mode, title, intent.getStringExtra(NotificationDialog.MESSAGE), url,
                    contentPageId, null);
        } else {
            NotificationDialog.showInfo(this, mode, TextUtils.isEmpty(title) ? getTitle().toString() : title, url,
                    contentPageId, null);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        fragment.update();
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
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
}
