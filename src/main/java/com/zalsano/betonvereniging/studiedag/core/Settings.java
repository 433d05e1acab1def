package com.zalsano.betonvereniging.studiedag.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around one private SharedPreferences file named after the package.
 * get(Context) must run first; CoreApplication.onCreate calls it.
 */
public class Settings {

    private static final String EVENT_NUMBER = "";

    /**
     * Settings key for storing Json web token
     */
    public static final String KEY_JWT = "jwt";

    /**
     * Settings key for storing the user token
     */
    public static final String KEY_USER_TOKEN = "user_token";

    public static final String KEY_STATISTIC_SEND = "statistic_send";

    /**
     * Settings key for notifications switch
     */
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

    /**
     * Settings key for storing the current user QR ID
     */
    public static final String KEY_CURRENT_USER_QR_ID = "current_user_qr_id";

    /**
     * Settings key for storing the current user QR URL
     */
    public static final String KEY_CURRENT_USER_QR_URL = "current_user_qr_url_id";

    /**
     * Settings key for storing the users interaction code
     */
    public static final String KEY_INTERACTION_CODE = "interaction_code";

 /**
     * Settings key for storing the current user Id
     */
    public static final String KEY_CURRENT_USER_ID = "current_user_id";

    public static final String KEY_SCHEDULE_FIRST_TIME = "schedule_firsttime";
    public static final String KEY_LAST_TIME_RATINGS_LOADED = "load_ratings_timestamp";
    /**
     * Settings key for storing the favorites have been sent
     */
    public static final String KEY_NETWORKING_FAVORITE_SENT = "favoritesSent";

    /**
     * Settings key for storing the current user data for networking has been downloaded from server
     */
    public static final String KEY_NETWORKING_CURRENT_USER_DOWNLOADED = "networkingCurrentUserDownloaded";
    /**
     * Settings key for storing the participants have been logged in
     */
    public static final String KEY_PARTICIPANTS_LOGGED_IN = "participantsLoggedIn";

    /**
     * Settings key for storing the user has been logged in to the app
     */
    public static final String KEY_LOGGED_IN_TO_APP = "loggedInToApp";

    /**
     * Settings key for storing the participants have been logged in (local login)
     */
    public static final String KEY_LOCAL_LOGGED_IN = "loggedIn";

    /**
     * Settings key for storing the participants have been logged in (external login)
     */
    public static final String KEY_EXTERNALLY_LOGGED_IN = "externallyLoggedIn";

    /**
     * Settings key for storing the chats timestamp
     */
    public static final String KEY_CHATS_TIMESTAMP = "chats_timestamp";
    /**
     * Settings key for storing the user gallery timestamp
     */
    public static final String KEY_USER_GALLERY_TIMESTAMP = "user_gallery";

    /**
     * Settings key for storing the shared user gallery timestamp
     */
    public static final String KEY_USER_SHARED_GALLERY_TIMESTAMP = "user_shared_gallery";


    /**
     * Settings key for storing the last language sent to server
     */
    public static final String KEY_LAST_LANGUAGE_SENT_TO_SERVER = "lastLanguageSentToServer";

    // When the user doesn't want to activate localization the value is stored with this key.
    public static final String KEY_USER_NOT_DENIED_LOCATION  = "user_not_denied_location";
    public static final String KEY_USER_NOT_DENIED_POI_LOCATION  = "user_not_denied_poi_location";
    public static final String KEY_USER_ATTACH_IN_BEACON_DEVICE  = "user_attach_in_beacon_device";

    /**
     * The constant name and the stored key string differ in meaning; the string is what gets
     * persisted, so changing it orphans values already saved.
     */
    public static final String KEY_USER_NOT_DENIED_ASK_BLUETOOTH_ON_LOCATION  = "user_denied_ask_turn_on_bluetooth";
    public static final String KEY_USER_TURNED_LOCATION_ON  = "user_turned_location_on";


    /**
     * Settings key for storing whether the tutorial has been shown
     */
    public static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";

    /**
     * Settings key for storing the timestamp when the global events were been loaded from server
     */
    public static final String KEY_GLOBAL_EVENTS_IMESTAMP = "global_events_timestamp";

    /**
     * Settings key for storing the last time when check timeline were been executed
     */
    public static final String KEY_TIME_LINE_CHECK_TIMESTAMP = "time_line_check_timestamp";




    //location functionality keys
    public static final String KEY_LAST_TIME_NOTIFICATION_POSTED = "last_time_notif_posted";
    public static final String KEY_APP_STARTED_IN_AREA = "app_started_in_area";
    public static final String KEY_EVER_STARTED_MANUALLY = "ever_started_manually";
    public static final String KEY_IS_IN_AREA = "is_in_area";
    public static final String KEY_LANGUAGE = "app_language";
    public static final String KEY_PREVIOUSLY_IN_AREA = "was_previously_in_area";
    public static final String KEY_LAST_TIME_GPS_USED = "last_time_gps_used";

    // Gcm registration id
    public static final String KEY_GCM_REG_ID = "GCM regId";

    private static Settings instance;
    private final SharedPreferences preferences;

    /**
     * Only the SharedPreferences is kept, never the context, so passing an Activity does not hold
     * on to it. Later contexts are ignored.
     */
    public static Settings get(Context context) {
        if (instance == null) {
            synchronized (Settings.class) {
                if (instance == null) {
                    instance = new Settings(context);
                }
            }
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until get(Context) has run.
     */
    public static Settings get() {
        if (instance == null) {
            throw new IllegalStateException("The instance of Settings is not initialised. Call " +
                    "get(Context) first.");
        } else {
            return instance;
        }
    }

    private Settings(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as false. A key stored with another type throws ClassCastException.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * apply() updates in memory at once and writes to disk asynchronously, so a crash right after
     * can lose the value.
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns null when the key is unset.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A missing key returns 0; never returns null.
     */
    public Long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    /**
     * The Long is unboxed, so a null value throws NullPointerException.
     */
    public void putLong(String key, Long value) {
        preferences.edit().putLong(key, value).apply();
    }

}
