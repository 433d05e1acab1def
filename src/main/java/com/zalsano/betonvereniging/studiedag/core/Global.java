/*
 * Holds app-wide constants and two mutable statics: isDBInitialization, which
 * CoreApplication.onCreate checks to skip copying the database, and currentLanguage.
 */
package com.zalsano.betonvereniging.studiedag.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

final public class Global {

    public static final boolean IS_LIVE_ENVIRONMENT = true;

    public static boolean isDBInitialization = false;

    /**
     * CONFIG_URL falls back to the live URL because IS_LIVE_ENVIRONMENT is true, unless the system
     * property is set.
     */
    private static final String LIVE_CONFIG_URL = "https://api.conference-app.example/mobile.svc/v3/configurations";
    private static final String DEV_CONFIG_URL = "http://dev-api.conference-app.example/mobile.svc/v3/configurations";
    /**
     * The system property studiedag.config_url points the configuration request elsewhere.
     */
    public static final String CONFIG_URL = System.getProperty("studiedag.config_url", IS_LIVE_ENVIRONMENT ? LIVE_CONFIG_URL : DEV_CONFIG_URL);
    public final static String DB_NAME = "studiedag.db";
    public final static int DB_VERSION = 1;

    /**
     * Read once from the default locale when the class loads; a later locale change is not picked
     * up unless code assigns this field.
     */
    public static String currentLanguage = Locale.getDefault().getLanguage();

    /**
     * Mutable list that currently contains only the language code "nl".
     */
    public static final ArrayList<String> availableLanguages = new ArrayList<>(Arrays.asList("nl"));

    public static final int HOME_BUTTONS_COUNT_ON_PAGE = 8;

    public static final String EO_EVENT_CODE = "689";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID"; // For GCM subscriptions

    public static final int FULL_INFO_MAX_LINES = 5;

    public static final boolean USE_TAB_COLOR_FROM_BACK_END = true;
    public static final boolean USE_GLOBAL_EVENTS = false;
    public static final boolean USE_USERS_FILTERING = false;
    public static final boolean RATINGS_FOR_ALL_SCHEDULES_SAME = true;
    public static final boolean USE_FILTER_FUNCTIONALITY_IN_FLOORS = true;

    public static final boolean USE_TAG_COLOR = false;

}
