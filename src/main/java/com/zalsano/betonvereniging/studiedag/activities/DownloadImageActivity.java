/*
 * Downloads an image from the intent's URL into the public Downloads folder through the system
 * DownloadManager, then closes itself once that download finishes. onCreate checks the storage
 * write permission first. If the permission is missing, it asks for it, and
 * onRequestPermissionsResult either starts the download or finishes. download enqueues the request
 * and registers a receiver that matches the completion broadcast by download id, shows a snack bar
 * and finishes the activity two seconds later.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

public class DownloadImageActivity extends BaseActivity {

    /**
     * Intent extra key whose string is parsed into the download request's URI.
     */
    public static final String ARG_URL = "url";

    /**
     * Intent extra key for the int used as the file name; when the extra is absent it defaults to
     * 0, giving "0.png".
     */
    public static final String ARG_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the permission, the download waits for onRequestPermissionsResult; request code
        // 2018 here must match the case checked there.
        if (PermissionChecker.checkSelfPermission(DownloadImageActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(DownloadImageActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
        } else {
            download();
        }
    }

    private void download() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getIntent().getStringExtra(ARG_URL)));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(getString(R.string.app_name));
        // The saved file is named after the id, so id 57 becomes "57.png" in the Downloads
        // directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                String.format("%s.png", getIntent().getIntExtra(ARG_ID, 0)));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The id returned by enqueue is kept so the receiver can tell this download's completion
        // from completions of any other download.
        final long imageReference = manager.enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the id extra yields -1 and is only acted on if it equals the
                // enqueued id.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (imageReference == reference) {
                    CancelableSnackBar.make(null, context, R.string.gallery_image_downloaded, -1).show();
                    Handler handler = new Handler();
                    // The 2000 ms delay leaves the snack bar on screen before the activity closes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2018:
                // An empty grantResults array is treated the same as a denial, so the activity
                // closes without downloading.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else {
                    finish();
                }
                break;

            // Results for any request code other than 2018 also close the activity.
            default:
                finish();
        }
    }

    /**
     * These overrides answer BaseActivity's layout hooks with fixed values; the only content is
     * the frame container layout.
     */
    @Override
    public boolean isHidingActionBar() {
        return false;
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
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
