package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker (its library is not served). Each hit is written to the
 * log with the tracker's name and the current screen name.
 */
public class Tracker {

    private static final String TAG = "Analytics";

    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    /**
     * The screen that later hits belong to.
     */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        if (screenName != null) {
            recorded.put(HitBuilders.KEY_SCREEN_NAME, screenName);
        }
        Log.i(TAG, name + ": " + recorded);
    }
}
