package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders (its library is not served). A hit is a map of
 * fields that Tracker.send records.
 */
public class HitBuilders {

    static final String KEY_HIT_TYPE = "hitType";
    static final String KEY_SCREEN_NAME = "screenName";

    /**
     * A screen view hit.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(KEY_HIT_TYPE, "appview");
            return hit;
        }
    }
}
