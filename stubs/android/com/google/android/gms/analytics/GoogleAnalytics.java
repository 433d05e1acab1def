package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (its library is not served). It makes trackers that record their
 * hits in the log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /**
     * A tracker for the tracker configuration resource; the resource's name names the tracker in
     * the log.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
