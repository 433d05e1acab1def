/*
 * Works out off the UI thread a pair of flags about prompting for location. Element 1 is true only
 * when stored geo-locations exist and the event start and end checks pass. Element 0 also needs
 * both GPS and network location to be off and the stored user flag to be unset. After the first
 * branch, each check can only clear flags, never set them.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.location.LocationManager;

import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AskLocationProvidersTask extends AsyncTaskCompat<Void, Void, boolean[]> {

    private Context context;

    public AskLocationProvidersTask(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected boolean[] doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Element 0 starts true and is only cleared from here on. Element 1 is set only when
            // geo-locations exist. Example: 3 stored locations, both providers off, checks passing
            // and the flag unset give {true, true}; turning GPS on gives {false, true}.
            boolean[] ret = new boolean[2];
            ret[0] = true;

            if (dbHelper.getPreparedQueries().getGeoLocationsCount() > 0) {
                ret[1] = true;
            } else {
                ret[0] = false;
                ret[1] = false;
            }

            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Either provider being on is enough to clear element 0. Element 1 is left as it is.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                ret[0] = false;
            }

            try {
                String timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
                // Both flags are cleared when either the event start or the event end check
                // returns false. Any exception from reading the config or comparing dates clears
                // both through the catch below.
                if (!DateUtils.after(timeZone, ConfigUnits.getEventStart(dbHelper), false) || !DateUtils.before(timeZone, ConfigUnits.getEventEnd(dbHelper), false)) {
                    ret[0] = false;
                    ret[1] = false;
                }
            } catch (Exception e) {
                ret[0] = false;
                ret[1] = false;
            }


            // The stored user_turned_location_on flag clears only element 0.
            if (Settings.get().getBoolean("user_turned_location_on"))
                ret[0] = false;

            return ret;
        } finally {
            // Each getHelper must be matched by one releaseHelper, so the release sits in finally
            // and runs on every return or throw.
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

}
