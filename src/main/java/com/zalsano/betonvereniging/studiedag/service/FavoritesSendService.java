/*
 * Posts this device's GCM registration id once to the mobile devices endpoint and retries every 15
 * minutes until the server accepts it. Each start command launches a background FavoritesSendTask
 * when a registration id exists and the favoritesSent flag is unset. It then arms or cancels a
 * repeating alarm according to mRate. The task's result sets mRate and the flag. The alarm fires
 * FavoritesAlarmReceiver, which starts this service again and closes the loop.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class FavoritesSendService extends Service {

    private AlarmManager mAlarmManager;
    private FavoritesSendTask mSendTask = null;
    /**
     * Retry interval in minutes for launchAlarm, where 0 means no alarm. It starts at 0 and lasts
     * only as long as this service instance.
     */
    private int mRate = 0;
    // Minutes between retries after a failed post.
    private static final int RETRY_RATE = 15;

    @Override
    public void onCreate() {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        performSend();
        // Uses the rate left by the previous task, not the one just launched, because that task
        // finishes later. On failure, that task's onPostExecute arms the alarm itself.
        launchAlarm(mRate);
        return START_NOT_STICKY;
    }

    private void launchAlarm(final int rate) {

        // The same action and request code 0 are used every time, so the PendingIntent matches the
        // one already scheduled. That is what lets cancel find an alarm set earlier.
        final Intent intentToFire = new Intent(ActivityUnits.buildCustomIntentAction(FavoritesSendService.this, FavoritesAlarmReceiver.ACTION_SEND_FAVORITES_ALARM));
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(FavoritesSendService.this, 0, intentToFire, 0);
        if (rate > 0) {
            final int alarmType = AlarmManager.ELAPSED_REALTIME;
            // For the retry rate of 15: 15 * 60 * 1000 = 900000 ms, used both as the first delay
            // and as the repeat interval. ELAPSED_REALTIME does not wake a sleeping device.
            final long timeToRefresh = SystemClock.elapsedRealtime() + rate * 60 * 1000;

            mAlarmManager.setRepeating(alarmType, timeToRefresh, rate * 60 * 1000, alarmIntent);
        } else {
            mAlarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }

    private void performSend() {

        final String regId = Settings.get().getString("GCM regId");
        // Nothing is sent without a registration id, or once a successful send has set
        // favoritesSent.
        if (!TextUtils.isEmpty(regId) && !Settings.get().getBoolean("favoritesSent")) {
            // An AsyncTask can run only once, so a fresh one is made, and only when none exists or
            // the last one has finished. A start that arrives while a send is running is ignored.
            if (mSendTask == null || mSendTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mSendTask = new FavoritesSendTask(this);
                mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, regId);
            }
        }
    }

    private class FavoritesSendTask extends AsyncTask<String, Void, Boolean> {

        private Context context;

        private FavoritesSendTask(final Context context) {
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(final String... params) {
            // Stays true only if no exception occurs and the response status is in the 2xx range.
            boolean mResult = true;
            final SQLiteDataHelper database = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {

                final HashMap<String, String> mHeaders = new HashMap<>(1);
                mHeaders.put("Accept", "json");
                mHeaders.put("Content-Type", "application/json");
                mHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
                // Language resolution: the stored app language, else the device locale's language.
                // If that language is not available, the configured default is used. The global
                // current language is updated as a side effect.
                String language = Settings.get().getString("app_language");
                if (TextUtils.isEmpty(language)) {
                    language = Locale.getDefault().getLanguage();
                }
                if (!Global.availableLanguages.contains(language)) {
                    language = ConfigUnits.getString(database, "defaultLanguage");
                }
                Global.currentLanguage = language;
                mHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(language));

                final NetworkRequest mRequest = new NetworkRequest(ApiUrls.get(database, "mobile.svc/integration/devices"), null, NetworkRequest.Method.POST, mHeaders);

                // The body carries the registration id passed to executeOnExecutor, a fixed
                // platform id and the OS release string.
                final JSONObject data = new JSONObject();
                data.put("registration-id", params[0]);
                data.put("platform-id", 1);
                data.put("device-os", Build.VERSION.RELEASE);
                mRequest.setData(data.toString());
                final NetworkResponse mResponse = Network.doRequest(mRequest);

                // Integer division keeps only the hundreds digit: 201 / 100 = 2 passes, 404 / 100
                // = 4 fails.
                if ((mResponse.getResponseCode() / 100) != 2) {
                    mResult = false;
                }

            } catch (Exception ex) {
                // Any error, such as a JSON or network failure, counts as an unsuccessful send,
                // and onPostExecute schedules a retry.
                mResult = false;
                ex.printStackTrace();
            } finally {
                // Releases the helper obtained above on both the success and the failure path.
                if (database != null)
                    OpenHelperManager.releaseHelper();
            }

            return mResult;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs after doInBackground. Only success sets the flag that stops future sends.
            // The next start after a success cancels the retry alarm.
            if (result) {
                mRate = 0;
                Settings.get().putBoolean("favoritesSent", true);
            } else {
                mRate = RETRY_RATE;
                launchAlarm(mRate);
            }
        }
    }
}
