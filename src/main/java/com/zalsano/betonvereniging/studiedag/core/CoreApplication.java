/*
 * Sets up process-wide state when the application starts: onCreate seeds the static connectivity
 * snapshot, registers five broadcast receivers at runtime and initialises the Settings singleton
 * so later calls to Settings.get() without a context succeed. Unless Global.isDBInitialization is
 * set, it then copies the database to the file system and, only if that copy reports success,
 * copies the images listed in the LFImage table as well. Analytics trackers are created lazily and
 * cached per TrackerName, and the previous network state is kept in a static field with a public
 * getter and setter.
 */
package com.zalsano.betonvereniging.studiedag.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFImage;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.service.LocationNotificationReceiver;
import com.zalsano.betonvereniging.studiedag.service.LocationTrackingAlarmReceiver;
import com.zalsano.betonvereniging.studiedag.service.NetworkStateBroadcastReceiver;
import com.zalsano.betonvereniging.studiedag.service.ScreenOnOffReceiver;
import com.zalsano.betonvereniging.studiedag.service.UploadSuggestAndSwipeAlarmReceiver;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;

public class CoreApplication extends MultiDexApplication {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    /**
     * Lazily filled cache of at most one Tracker per TrackerName, written and read only inside the
     * synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    private BroadcastReceiver mLocationTrackingAlarmReceiver;
    private BroadcastReceiver mLocationNotificationReceiver;
    private BroadcastReceiver mUploadSuggestAndSwipeAlarmReceiver;
    private BroadcastReceiver mScreenStateReceiver;
    private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;
    /**
     * Static connectivity snapshot taken once in onCreate; after that it changes only through
     * setPrevNetworkAvailableState.
     */
    private static boolean prevNetworkAvailableState;


    static {
        // Runs once when the class is loaded, before onCreate, so AppCompat can load vector
        // drawables from resources before any screen inflates them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Seeds the snapshot before any receiver is registered, so the getter never returns the
        // default false just because it was read first.
        prevNetworkAvailableState = Network.isNetworkAvailable(getApplicationContext());

        mLocationTrackingAlarmReceiver = new LocationTrackingAlarmReceiver();
        // The raw names pass through registerReceiverBuildAction, so the filter matches the
        // strings built by ActivityUnits.buildCustomIntentAction rather than these literals.
        registerReceiverBuildAction(mLocationTrackingAlarmReceiver, new String[]{"ACTION_LOCATION_TRACKING_ALARM"});

        mLocationNotificationReceiver = new LocationNotificationReceiver();
        registerReceiverBuildAction(mLocationNotificationReceiver, new String[]{"ACTION_LOCATION_UPDATE", "ACTION_APPLICATION_WAS_STARTED"});

        mUploadSuggestAndSwipeAlarmReceiver = new UploadSuggestAndSwipeAlarmReceiver();
        registerReceiverBuildAction(mUploadSuggestAndSwipeAlarmReceiver, new String[]{"ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM"});

        mScreenStateReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this receiver uses a filter here and not a manifest entry.
        registerReceiver(mScreenStateReceiver, filter);

        mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
        // Listens for the platform connectivity-change broadcast.
        registerReceiver(mNetworkStateBroadcastReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        //initialise the Settings singleton
        Settings.get(getApplicationContext());

        // When the flag is set, the database and image copy below is skipped; the receivers and
        // Settings above are already in place either way.
        if (Global.isDBInitialization){
            return;
        }

        // A false result skips both ImageUtils.init and the image copy.
        boolean copied = FilesUtils.copyDBToFS(this);
        if (copied) {

            ImageUtils.init(this);

            //copy all necessary images from assets dir to filesystem folder
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
            // An exception from the query or the image copy is printed and swallowed so startup
            // continues, and finally always releases the helper taken from
            // OpenHelperManager.getHelper, keeping the acquire and release paired.
            try {
                final RuntimeExceptionDao<LFImage, Integer> daoImages = dbHelper.getRuntimeExceptionDao(LFImage.class);
                List<LFImage> images = daoImages.queryForAll();
                FilesUtils.copyImagesToFS(this, images, LFUtils.getScreenDpi(this));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                    dbHelper = null;
                }
            }

        }
    }

    /**
     * Synchronized so concurrent callers cannot create two trackers for one name; APP_TRACKER uses
     * the app_tracker config and any other name the global_tracker config.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER)
                tracker = analytics.newTracker(R.xml.app_tracker);
            else
                tracker = analytics.newTracker(R.xml.global_tracker);

            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    public static boolean getPrevNetworkAvailableState() {
        return prevNetworkAvailableState;
    }

    public static void setPrevNetworkAvailableState(boolean prevNetworkAvailableState) {
        CoreApplication.prevNetworkAvailableState = prevNetworkAvailableState;
    }

    /**
     * Puts every name into one filter for a single receiver; for example, two names give one
     * filter with two built actions.
     */
    private void registerReceiverBuildAction(BroadcastReceiver br, String[] actionNames) {
        IntentFilter selectFilter = new IntentFilter();
        for (String action : actionNames)
            selectFilter.addAction(ActivityUnits.buildCustomIntentAction(getApplicationContext(), action));

        registerReceiver (br, selectFilter);
    }
}
