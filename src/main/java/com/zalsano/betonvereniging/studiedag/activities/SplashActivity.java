/*
 * Startup screen that prepares the image helpers, broadcasts that the app started, then takes one
 * of two routes. When a new database is initializing, it deletes the old database and image folder
 * and runs a fixed chain of download tasks before opening MainActivity. Otherwise, after a
 * one-second delay, a diff update runs, first registering with GCM when Play Services is available
 * and no registration id is stored. The diff update is followed by a once-per-version statistics
 * send and then by the login flow: a local password dialog when a password is configured and the
 * user is not logged in, then an optional external login, then a data load and MainActivity.
 * isActive and localLoginPaused hold back the local dialog until the activity is resumed.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.fragments.LocalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.service.FavoritesSendService;
import com.zalsano.betonvereniging.studiedag.service.UploadSuggestAndSwipeService;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetLFTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetNotificationsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetPublicEventsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUsersTask;
import com.zalsano.betonvereniging.studiedag.tasks.StatisticTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    /**
     * Key of the boolean intent extra that onCreate reads into openEvent.
     */
    public static final String ARG_OPEN_EVENT = "open_event";

    /**
     * Request code passed to the Play Services error dialog.
     */
    private final int REQUEST_PLAY_SERVICES = 9000;
    private GoogleCloudMessaging mGcm;
    /**
     * True between onResume and onPause; showLocalLoginDialog shows its dialog only while this is
     * true.
     */
    private boolean isActive = false;
    /**
     * Set when the local login dialog was due while the activity was paused; onResume then calls
     * showLocalLoginDialog again.
     */
    private boolean localLoginPaused = false;
    private boolean openEvent = false;
    
    /**
     * Shared by every route except database initialization and posted with a 1000 ms delay; it
     * runs the diff update, then statistics, then the login flow.
     */
    private Runnable splashDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            new DiffUpdateTask(SplashActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", true) {                
                @Override
                protected void onPostExecute(UpdateResult updateResult) {
                    super.onPostExecute(updateResult);
                    sendStatistics();
                    if(openEvent) {
                        showLocalLoginDialog(false);
                    } else {
                        showLocalLoginDialog(false);
                    }
                }
            }.execute();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openEvent = getIntent().getBooleanExtra(ARG_OPEN_EVENT, false);
        
        // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for the window to paint the status bar in that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        
        setContentView(R.layout.splash_activity);
        
        // Initialized before any task is started, so the tasks below can use them.
        ImageUtils.init(this);
        AsyncImageLoader.init(this);
        
        sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")));
        
        if (Global.isDBInitialization) {
            // New database is downloaded/initializing
            // Remove old db, delete images, run async tasks to get data, then go to main activity
            initDBAndRun();
        } else if (checkPlayServices()) {
            mGcm = GoogleCloudMessaging.getInstance(this);
            // A stored registration id skips GCM registration; an empty one runs
            // GcmRegistrationTask, which posts the same delayed runnable when done.
            String regId = Settings.get().getString("GCM regId");
            if (!TextUtils.isEmpty(regId)) {
                new Handler().postDelayed(splashDelayedRunnable, 1000);
            } else {
                // not registered gcm, register and then continue
                new GcmRegistrationTask().execute();
            }
        } else {
            // play services is not available, continue without them
            new Handler().postDelayed(splashDelayedRunnable, 1000);

        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Shows the dialog that was held back while the activity was paused.
        if (localLoginPaused) {
            showLocalLoginDialog(false);
        }
    };
    
    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    };
    
    /**
     * Each task starts in the previous one's onPostExecute, so they run strictly one after
     * another: diff update, layout data, public events, users, notifications, then MainActivity.
     * No result is checked, so a failed step does not stop the chain.
     */
    private void initDBAndRun() {
        FilesUtils.removeDBFromFS(this);
        FilesUtils.recursivelyRemoveFile(new File(ImageUtils.getImageFolder()));
        
        new DiffUpdateTask(SplashActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", false) {
            @Override
            protected void onPostExecute(UpdateResult updateResult) {
                super.onPostExecute(updateResult);
                new GetLFTask(SplashActivity.this, true) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        new GetPublicEventsTask(SplashActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                new GetUsersTask(SplashActivity.this, false) {
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        new GetNotificationsTask(SplashActivity.this, false, false, null) {
                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                super.onPostExecute(result);
                                                goToMain();
                                            }
                                        }.execute();
                                    }
                                }.execute();
                            }
                        }.execute();
                    }
                }.execute();
            }
        }.execute();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getFragments can return null or hold null entries, hence both checks before forwarding
        // the result.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) { // pass activity results to dialog fragments
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG") == null) { // prevent closing when dialog is shown
            super.onBackPressed();
        }
    }

    /**
     * Shows the external login only when the config enables it and no earlier external login was
     * stored; otherwise goes straight to runApp. Both success and cancel continue to runApp, and
     * success stores externallyLoggedIn so later starts skip the dialog.
     */
    private void showExternalLoginDialog() {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            if (ConfigUnits.getBoolean(dbHelper, "displayExternalLoginOnStartUp")) {
                if (!Settings.get().getBoolean("externallyLoggedIn")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance();
                    dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess(int userId) {
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            runApp();
                        }
                        
                        @Override
                        public void onCancel() {
                            runApp();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    runApp();
                }
            } else {
                runApp();
            }
        } finally {
            // The helper is released in finally on every branch, including the one that shows the
            // dialog.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
    
    /**
     * Skips the password dialog when no appPassword is configured or an earlier login was stored.
     * A wrong password shows the dialog again with isError true, and cancelling closes the app's
     * start screen.
     */
    private void showLocalLoginDialog(boolean isError) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            if (TextUtils.isEmpty(ConfigUnits.getString(dbHelper, "appPassword")) || Settings.get().getBoolean("loggedIn")) {
                showExternalLoginDialog();
            } else {
                LocalLoginDialogFragment dialog = LocalLoginDialogFragment.newInstance(isError);
                dialog.setListener(new LocalLoginDialogFragment.OnLoginListener() {
                    @Override
                    public void onSuccess() {
                        Settings.get().putBoolean("loggedIn", true);
                        showExternalLoginDialog();
                    }
                    
                    @Override
                    public void onFailure() {
                        showLocalLoginDialog(true);
                    }
                    
                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
            
                // While paused the dialog is not shown; localLoginPaused makes onResume retry with
                // isError false.
                if (isActive) {
                    localLoginPaused = false;
                    dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                } else {
                    localLoginPaused = true;
                }
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
    
    private void runApp() {
        // The load result is ignored; MainActivity opens either way.
        new GetLFTask(SplashActivity.this, false) {
            @Override
            protected void onPostExecute(Boolean resultIsSuccess) {
                goToMain();
            }
        }.execute();
    }
    
    private void goToMain() {
        // Both background services start before MainActivity opens, and finish removes the splash
        // screen from the back stack.
        startService(new Intent(this, FavoritesSendService.class));
        startService(new Intent(this, UploadSuggestAndSwipeService.class).putExtra("start_source", "application_start"));
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }
    
    /**
     * Any exception during registration is printed and leaves isSuccess false with no id stored,
     * so the next start tries again. onPostExecute ignores the result and continues startup either
     * way.
     */
    private class GcmRegistrationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            
            try {
                if (mGcm == null) {
                    mGcm = GoogleCloudMessaging.getInstance(SplashActivity.this);
                }
                String regId = mGcm.register(Global.GCM_SENDER_ID);
                Settings.get().putString("GCM regId", regId);
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            new Handler().postDelayed(splashDelayedRunnable, 1000);
        }
    }
    
    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services error dialog; any
     * other error finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
        boolean isServiceApied = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_PLAY_SERVICES).show();
            } else {
                finish();
            }
            isServiceApied = false;
        }
        return isServiceApied;
    }

    private void sendStatistics() {
        // Skipped while a new database is initializing.
        if (!Global.isDBInitialization) {
            try {
                // The flag key includes the app's version name, so statistics are sent once per
                // version; the flag is set only after a successful send, so a failure is retried
                // on the next start.
                final String key = "statistic_send" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (Network.isNetworkAvailable(this) && !Settings.get().getBoolean(key)) {
                    new StatisticTask(this) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                Settings.get().putBoolean(key, true);
                            }
                        }
                    }.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
