package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.Collections;

/**
 * Reads the event's look and feel, as GetLFTask stores it, for the screens: colours (LFColor),
 * images (LFImage), parameters (LooknFeelParameters) and module titles (LFLocalization), each
 * keyed by the owner id of the LooknFeel row and a type number.
 */
public abstract class LFUtils {

    /**
     * The screen densities the back end has image variants for. The lower-case name is part of the
     * image key in the look-and-feel data, e.g. "image_android_hdpi".
     */
    public enum Dpi {
        MDPI,
        HDPI,
        XHDPI,
        XXHDPI
    }

    /**
     * Owners of the look-and-feel rows that GetLFTask writes.
     */
    private static final String
            OWNER_SEARCH_BY_TAG = "103",
            OWNER_NAVIGATION_BAR = "104",
            OWNER_FAVORITE_BUTTON = "105",
            OWNER_INTERACTIVE_TEXT = "109",
            OWNER_HOME_PARAMETERS = "112";

    /**
     * Colour types: 1 background, 2 font, 3 the category bar of the navigation bar owner.
     */
    private static final int
            COLOR_BACKGROUND = 1,
            COLOR_FONT = 2,
            COLOR_CATEGORY_BAR = 3;

    /**
     * Parameter types of the home owner (112) and the search-by-tag owner (103).
     */
    private static final int
            PARAM_SPONSOR_FEED_ANIMATION = 1,
            PARAM_SPONSOR_FEED_INTERVAL = 2,
            PARAM_SPONSOR_FEED_ITEMS = 3,
            PARAM_HOME_BUTTON_TYPE = 4,
            PARAM_TAGS_ENABLED = 5;

    private static final int MESSAGES_MODULE = 63;
    private static final int SUGGEST_AND_SWIPE_MODULE = 55;

    /**
     * Home buttons stand in rows of this many.
     */
    private static final int HOME_BUTTONS_IN_ROW = 2;

    /**
     * The sponsor feed interval is given in seconds; this one applies when none is given.
     */
    private static final int DEFAULT_SPONSOR_FEED_INTERVAL_SECONDS = 5;

    /**
     * Laid over a colour while it is pressed.
     */
    private static final int PRESSED_MASK = 0x33000000;

    public static Dpi getScreenDpi(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return Dpi.MDPI;
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return Dpi.HDPI;
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return Dpi.XHDPI;
        }
        return Dpi.XXHDPI;
    }

    public static int getPixelsFromDp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The module's title in the current language, from its look-and-feel row; "" when the module
     * has none.
     */
    public static String getTitle(int actionType, SQLiteDataHelper helper) {
        String[] module = LFModel.TABLE.get(actionType);
        if (module == null) {
            return "";
        }
        Cursor cursor = helper.getPreparedQueries().getLooknFeelButtons(Global.currentLanguage,
                Collections.singleton(Integer.parseInt(module[0])), "localizedLFTitle");
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(0);
                return title != null ? title : "";
            }
            return "";
        } finally {
            cursor.close();
        }
    }

    public static boolean isModulePublic(int actionType, SQLiteDataHelper helper) {
        return helper.getPreparedQueries().isModulePublic(Global.currentLanguage, actionType);
    }

    /**
     * A module that opens on the notifications list and carries their badge.
     */
    public static boolean isNotificationModule(int moduleId) {
        for (int module : LFModel.NOTIFICATION_MODULES) {
            if (module == moduleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unread count a module shows: unread notifications for the notifications module, unread
     * chats and invitations for messages, new matches for suggest and swipe, else 0.
     */
    public static int getBadgeCount(int actionType, SQLiteDataHelper helper) {
        if (isNotificationModule(actionType)) {
            return helper.getAllNotReadNotifications(Global.currentLanguage, 0);
        }
        switch (actionType) {
            case MESSAGES_MODULE:
                return ConfigUnits.getInt(helper, "unreadChats")
                        + helper.getAllNotReadInvitations(Global.currentLanguage, NetworkingUtils.getCurrentUserId());
            case SUGGEST_AND_SWIPE_MODULE:
                return helper.getAllNotReadMatches(NetworkingUtils.getCurrentUserId());
            default:
                return 0;
        }
    }

    /**
     * Unread notifications of the event and the general ones.
     */
    public static int getBadgeCountForEvent(int eventId, SQLiteDataHelper helper) {
        return helper.getAllNotReadNotifications(Global.currentLanguage, eventId);
    }

    /**
     * The colour of links, buttons and other things to tap.
     */
    public static int getInteractiveColor(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getLooknFeelColor(OWNER_INTERACTIVE_TEXT, COLOR_FONT);
    }

    public static int getInteractiveColor(Context context) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            return getInteractiveColor(helper);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public static int getActionBarColor(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().getLooknFeelColor(OWNER_NAVIGATION_BAR, COLOR_BACKGROUND);
    }

    /**
     * The colour of section headers in lists. Inside an event (eventId not 0) it is the event's own
     * colour when it has one, otherwise the category bar colour.
     */
    public static int getListHeaderColor(SQLiteDataHelper helper, int eventId) {
        int color = getEventColor(helper, eventId);
        return color != 0 ? color : helper.getPreparedQueries().getLooknFeelColor(OWNER_NAVIGATION_BAR, COLOR_CATEGORY_BAR);
    }

    /**
     * The star of a favourite item in a list: the favourite button colour when set, grey when not.
     */
    public static int getFavoriteListColor(boolean active, SQLiteDataHelper helper, Context context) {
        if (active) {
            return helper.getPreparedQueries().getLooknFeelColor(OWNER_FAVORITE_BUTTON, COLOR_BACKGROUND);
        }
        return ContextCompat.getColor(context, R.color.favorite_list_inactive);
    }

    /**
     * Colours a tab strip: the tabs on the tab background, the indicator and dividers in the
     * action bar colour, or the event's colour inside an event.
     */
    public static void prepareTabsView(Context context, PagerSlidingTabStrip tabs, int eventId) {
        int color;
        if (Global.USE_TAB_COLOR_FROM_BACK_END) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                color = getEventColor(helper, eventId);
                if (color == 0) {
                    color = getActionBarColor(helper);
                }
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            color = ContextCompat.getColor(context, R.color.action_bar_and_top_cel);
        }
        tabs.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_background));
        tabs.setTextColor(ContextCompat.getColor(context, R.color.tab_text));
        tabs.setIndicatorColor(color);
        tabs.setDividerColor(color);
    }

    /**
     * 0 for no event, or an event without a readable colour.
     */
    private static int getEventColor(SQLiteDataHelper helper, int eventId) {
        if (eventId == 0) {
            return 0;
        }
        try {
            return helper.getPreparedQueries().getEventActionBarColor(eventId);
        } catch (RuntimeException e) {
            // the event's colour is empty or not a colour: Color.parseColor throws
            return 0;
        }
    }

    public static int getFontColor(SQLiteDataHelper helper, String owner) {
        return helper.getPreparedQueries().getLooknFeelColor(owner, COLOR_FONT);
    }

    public static Drawable getDrawableForColor(SQLiteDataHelper helper, String owner) {
        return new ColorDrawable(helper.getPreparedQueries().getLooknFeelColor(owner, COLOR_BACKGROUND));
    }

    /**
     * The downloaded look-and-feel image; null when there is none (id 0) or its file doesn't
     * decode.
     */
    public static Drawable getDrawableForImage(Context context, int imageId) {
        if (imageId == 0) {
            return null;
        }
        File file = ImageUtils.getDecorFile(imageId);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * The colour as a background that darkens while pressed.
     */
    public static Drawable getMaskedSelector(int color) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{new ColorDrawable(color), new ColorDrawable(PRESSED_MASK)}));
        selector.addState(new int[]{}, new ColorDrawable(color));
        return selector;
    }

    public static void setBgDrawable(View view, Drawable drawable) {
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * 0 for the big home buttons, any other value for the small ones.
     */
    public static int getHomeButtonType(SQLiteDataHelper helper) {
        return getIntParameter(helper, OWNER_HOME_PARAMETERS, PARAM_HOME_BUTTON_TYPE, 0);
    }

    public static int getHomeButtonsCountOnPage(SQLiteDataHelper helper) {
        return Global.HOME_BUTTONS_COUNT_ON_PAGE;
    }

    /**
     * The rows that the home buttons take on one page, e.g. 5 buttons in rows of 2 take 3 rows.
     */
    public static int getHomeCountOfButtonsRow(SQLiteDataHelper helper) {
        int count;
        Cursor cursor = helper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id");
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        count = Math.min(count, getHomeButtonsCountOnPage(helper));
        return (count + HOME_BUTTONS_IN_ROW - 1) / HOME_BUTTONS_IN_ROW;
    }

    public static boolean isSponsorFeedTurnOnAnimation(SQLiteDataHelper helper) {
        return isTrue(helper.getPreparedQueries().getLooknFeelParameter(OWNER_HOME_PARAMETERS, PARAM_SPONSOR_FEED_ANIMATION));
    }

    /**
     * The time each sponsor stays in the animated feed, in milliseconds.
     */
    public static int getSponsorFeedAnimationInterval(SQLiteDataHelper helper) {
        int seconds = getIntParameter(helper, OWNER_HOME_PARAMETERS, PARAM_SPONSOR_FEED_INTERVAL, 0);
        return (seconds > 0 ? seconds : DEFAULT_SPONSOR_FEED_INTERVAL_SECONDS) * 1000;
    }

    /**
     * How many sponsor logos the feed shows at once, at least 1.
     */
    public static int getSponsorFeedDisplayedItems(SQLiteDataHelper helper) {
        return Math.max(1, getIntParameter(helper, OWNER_HOME_PARAMETERS, PARAM_SPONSOR_FEED_ITEMS, 1));
    }

    public static boolean isTagsVisible(SQLiteDataHelper helper) {
        return isTrue(helper.getPreparedQueries().getLooknFeelParameter(OWNER_SEARCH_BY_TAG, PARAM_TAGS_ENABLED));
    }

    private static boolean isTrue(String value) {
        return !TextUtils.isEmpty(value) && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    private static int getIntParameter(SQLiteDataHelper helper, String owner, int type, int defaultValue) {
        String value = helper.getPreparedQueries().getLooknFeelParameter(owner, type);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
