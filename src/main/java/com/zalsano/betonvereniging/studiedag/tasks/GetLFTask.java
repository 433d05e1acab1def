/*
 * Downloads the event's look-and-feel data as JSON and writes it into local SQLite tables. Each
 * owner id gets one LooknFeel row, and its colors, images, parameters and localized titles go into
 * LFColor, LFImage, LooknFeelParameters and LFLocalization, keyed by that owner. doInBackground
 * sends the last saved timestamp with the request. On any answer other than 304 it passes the
 * homeScreen, application and m_twitter objects to the fetch methods, then stores the new
 * timestamp. Each fetch method clears an owner's old rows through clearModel before the parse
 * helpers insert fresh ones, and image entries also download files and fill the images table.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean result is true when the request and parsing finished without an exception, including
 * the 304 case where nothing is written.
 */
public class GetLFTask extends BaseAsyncTask<Boolean> {

    /**
     * Infix placed between an image key and a lower-case density name when looking up per-density
     * image entries, as in navBarIcon_android_xhdpi.
     */
    public static final String ANDROID_KEY = "_android_";

    private SQLiteDataHelper dbHelper;
    /**
     * When true, parseImagesSection stores entries for every density and saveImage downloads each
     * file even if it already exists; when false, only the device's density is stored and files
     * already on disk are reused.
     */
    private boolean isInit = false;

    protected GetLFTask(Context context, boolean isInit) {
        super(context);
        this.dbHelper = new SQLiteDataHelper(context);
        this.isInit = isInit;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false if any step below throws; the catch only prints the trace.
        Boolean out = false;

        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

        try {

            // During database initialization no timestamp is sent, so the full data is requested.
            // Otherwise the saved lf_timestamp is appended, giving the resolved base path, the
            // event code and ?t=12345, and the server can answer 304 when nothing changed.
            String timestamp = Global.isDBInitialization ? null : ConfigUnits.getString(dbHelper, "lf_timestamp"),
                    lfUrl = String.format("%s%s%s",
                    ApiUrls.get(dbHelper, "mobile.svc/lookandfeel/data/"),
                    Global.EO_EVENT_CODE,
                    timestamp == null ? "" : ("?t=" + timestamp));

            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    lfUrl,
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders));

            // A 304 means the stored look-and-feel is current: nothing is parsed or saved, and the
            // method still returns true.
            if (response.getResponseCode() != 304) {

                JSONObject result = new JSONObject(response.readResponse());

                // Each section is optional: optJSONObject yields null for a missing key, and the
                // fetch method then does nothing. Each section commits in its own transaction, so
                // if a later section throws, the earlier ones stay written.
                fetchHomeScreen(result.optJSONObject("homeScreen"));
                fetchApplication(result.optJSONObject("application"));
                fetchTwitter(result.optJSONObject("m_twitter"));

                //Save lf timestamp
                String ts = response.connection.getHeaderField("EO-Timestamp");

                // Drop fractional seconds
                if (!TextUtils.isEmpty(ts)) {
                    // Cuts at the first '.', or, if there is none, at the first ','; so 12345.678
                    // and 12345,678 both become 12345.
                    int n = ts.indexOf(".");

                    if (n != -1) {
                        ts = ts.substring(0, n);
                    } else {
                        n = ts.indexOf(",");

                        if (n != -1) {
                            ts = ts.substring(0, n);
                        }
                    }
                }

                // Reached only after all three sections parsed without throwing, so after a
                // failure the old timestamp stays and the next run requests the data again.
                ConfigUnits.saveToConfig(dbHelper, "lf_timestamp", ts, true);
            }
            out = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * JSON keys read from the server data. For parameters, colors and values the same key is used
     * twice, as the outer and the inner object name.
     */
    private static final String
            HOME_BUTTON_TYPE_KEY = "buttonType",
            SPONSOR_FEED_TURN_ON_ANIMATION_KEY = "sponsorFeedTurnOnAnimation",
            SPONSOR_FEED_ANIMATION_INTERVAL_KEY = "sponsorFeedAnimationInterval",
            SPONSOR_FEED_DISPLAYED_ITEMS_KEY = "sponsorFeedItems",
            TITLE_KEY = "caption",
            TAGS_ENABLED = "enabled",
            SEARCH_BY_TAG_KEY = "searchByTag",
            BG_COLOR_KEY = "bgColor",
            FONT_COLOR_KEY = "fontColor",
            IMAGE_KEY = "image",
            NAV_BAR_ICON_KEY = "navBarIcon",
            NAV_BAR_COLOR_KEY = "navBarColor",
            CATEGORY_BAR_COLOR_KEY = "categoryBarColor",
            ADD_FAV_ICON_KEY = "add2FavImg",
            REM_FAV_ICON_KEY = "remFromFavImg",
            BTN_FAV_COLOR_KEY = "add2FavBg",
            SHARE_ICON_KEY = "shareBtnImg",
            BTN_SHARE_COLOR_KEY = "shareBtnBg",
            AUCTION_ICON_KEY = "actionBtnImg",
            BTN_AUCTION_FONT_KEY = "actionBtnFontColor",
            BTN_AUCTION_BG_KEY = "actionBtnBgColor",
            BROCHURE_ICON_KEY = "brochureBtnImg",
            BTN_BROCHURE_FONT_KEY = "brochureBtnFontColor",
            BTN_BROCHURE_BG_KEY = "brochureBtnBgColor",
            AUTHOR_COLOR_KEY = "authorColor",
            ACCOUNT_COLOR_KEY = "accountColor",
            CONTENT_COLOR_KEY = "contentColor",
            HASH_COLOR_KEY = "hashColor",
            LINK_COLOR_KEY = "linkColor",
            CREATE_DATE_COLOR_KEY = "createDateColor",
            SEPARATOR_COLOR_KEY = "separatorColor",
            SPONSOR_FEED_BACKGROUND_KEY = "sponsorsFeedBgColor",
            BG_IMAGE_KEY = "backgroundImage",
            DROP_ICON_KEY = "dropdownIconImage",
            TOP_BANNER_KEY = "appLogoImage",
            BG_DETAILS_PAGE_HEADER = "bgDtPageHead",
            INTERACTIVE_TEXT_FONT_COLOR_KEY = "interactiveTextFontColor",

    ACTION_TYPE_KEY = "actionType",
            ENABLED_KEY = "isActive",
            PUBLIC_KEY = "isPublic",
            ORDER_KEY = "order",
            VERSION_KEY = "appVersion",
            MODULES_KEY = "modules";

    /**
     * Writes owner 101 (background image type 21, top banner type 22, sponsor feed background
     * color type 1) and, if searchByTag exists, owner 103, then the modules. All of it runs in one
     * transaction; the helpers' own transactions nest inside it, so an exception anywhere rolls
     * the whole home screen back.
     */
    private void fetchHomeScreen(JSONObject homeScreen) throws JSONException {
        if (homeScreen != null) {
            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // One ContentValues is reused: only _id changes between inserts, so each LooknFeel row
            // holds just its id.
            values = new ContentValues();

            try {
                values.put("_id", 101);
                // Deletes the owner's old colors, images and parameters, so entries dropped from
                // the new data don't linger.
                clearModel(101);

                parseImagesSection(101, homeScreen, BG_IMAGE_KEY, 21);
                parseImagesSection(101, homeScreen, TOP_BANNER_KEY, 22);
                parseColorSection(101, homeScreen, SPONSOR_FEED_BACKGROUND_KEY, 1);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                JSONObject tags = homeScreen.optJSONObject(SEARCH_BY_TAG_KEY);
                if (tags != null) {

                    // The tag settings sit one level deeper, inside the searchByTag object, and
                    // are stored under owner 103.
                    values.put("_id", 103);
                    clearModel(103);

                    parseParameter(103, tags, TAGS_ENABLED, 5);
                    parseImagesSection(103, tags, DROP_ICON_KEY, 22);
                    parseTitleSection(103, tags);
                    parseColorSection(103, tags, BG_COLOR_KEY, 1);
                    parseColorSection(103, tags, FONT_COLOR_KEY, 2);
                    db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // Modules are read from the homeScreen object, not from the application section.
                parseModules(homeScreen);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Splits the application object over owners 104 to 112, skipping 107, which fetchTwitter
     * writes, with one LooknFeel row each, in a single transaction. For each owner the steps are:
     * set _id, clear the old child rows, insert the new colors, images or parameters, then replace
     * the LooknFeel row.
     */
    private void fetchApplication(JSONObject application) throws JSONException {
        if (application != null) {
            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            values = new ContentValues();

            try {
                values.put("_id", 104);
                clearModel(104);
                parseImagesSection(104, application, NAV_BAR_ICON_KEY, 22);
                parseColorSection(104, application, NAV_BAR_COLOR_KEY, 1);
                parseColorSection(104, application, CATEGORY_BAR_COLOR_KEY, 3);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 105);
                clearModel(105);
                parseImagesSection(105, application, ADD_FAV_ICON_KEY, 22);
                parseImagesSection(105, application, REM_FAV_ICON_KEY, 23);
                parseColorSection(105, application, BTN_FAV_COLOR_KEY, 1);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 106);
                clearModel(106);
                parseImagesSection(106, application, SHARE_ICON_KEY, 22);
                parseColorSection(106, application, BTN_SHARE_COLOR_KEY, 1);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 110);
                clearModel(110);
                parseImagesSection(110, application, BROCHURE_ICON_KEY, 22);
                parseColorSection(110, application, BTN_BROCHURE_FONT_KEY, 2);
                parseColorSection(110, application, BTN_BROCHURE_BG_KEY, 1);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 111);
                clearModel(111);
                parseImagesSection(111, application, AUCTION_ICON_KEY, 22);
                parseColorSection(111, application, BTN_AUCTION_FONT_KEY, 2);
                parseColorSection(111, application, BTN_AUCTION_BG_KEY, 1);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 109);
                clearModel(109);
                parseColorSection(109, application, INTERACTIVE_TEXT_FONT_COLOR_KEY, 2);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 108);
                clearModel(108);
                parseImagesSection(108, application, BG_DETAILS_PAGE_HEADER, 21);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                values.put("_id", 112);
                clearModel(112);
                // Sponsor feed settings and the home button type are stored as string parameters
                // with types 1 to 4 under owner 112.
                parseParameter(112, application, SPONSOR_FEED_TURN_ON_ANIMATION_KEY, 1);
                parseParameter(112, application, SPONSOR_FEED_ANIMATION_INTERVAL_KEY, 2);
                parseParameter(112, application, SPONSOR_FEED_DISPLAYED_ITEMS_KEY, 3);
                parseParameter(112, application, HOME_BUTTON_TYPE_KEY, 4);
                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores the m_twitter colors under owner 107 with types 3 to 9. It declares no JSONException
     * because parseColorSection only uses opt lookups.
     */
    private void fetchTwitter(JSONObject twitter) {
        if (twitter != null) {
            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            values = new ContentValues();

            try {
                values.put("_id", 107);
                clearModel(107);

                parseColorSection(107, twitter, CONTENT_COLOR_KEY, 4);
                parseColorSection(107, twitter, HASH_COLOR_KEY, 5);
                parseColorSection(107, twitter, LINK_COLOR_KEY, 6);
                parseColorSection(107, twitter, AUTHOR_COLOR_KEY, 8);
                parseColorSection(107, twitter, ACCOUNT_COLOR_KEY, 9);
                parseColorSection(107, twitter, CREATE_DATE_COLOR_KEY, 7);
                parseColorSection(107, twitter, SEPARATOR_COLOR_KEY, 3);

                db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Walks every entry of modules. Each object with a known actionType becomes a LooknFeel row of
     * type 401 whose _id is the first element of its LFModel.TABLE entry parsed as an int, plus
     * colors, an image and a title under that id. Entries that aren't objects are skipped.
     */
    private void parseModules(JSONObject root) throws JSONException {
        JSONObject json = root.optJSONObject(MODULES_KEY);

        if (json != null) {
            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // The same ContentValues is reused across modules; every key is put again on each
            // pass, so no value carries over from the previous module.
            values = new ContentValues();

            try {
                JSONObject module;
                int actionType, id;

                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {

                    module = json.optJSONObject(keys.next());

                    if (module != null) {
                        // Uses the doubled nesting, e.g. {"actionType":{"actionType":{"value":7}}}
                        // gives 7; a missing level gives 0.
                        actionType = parseInt(module, ACTION_TYPE_KEY);

                        // Modules with no actionType, or with an actionType that
                        // LFModel.TABLE doesn't know, are skipped.
                        if (actionType == 0 || !LFModel.TABLE.containsKey(actionType)) {
                            continue;
                        }

                        id = Integer.parseInt(LFModel.TABLE.get(actionType)[0]);

                        values.put("_id", id);
                        values.put("type", 401);
                        values.put("actionType", actionType);

                        values.put("enabled", parseBoolean(module, ENABLED_KEY));
                        values.put("isPublic", parseBoolean(module, PUBLIC_KEY));

                        values.put("version", parseString(module, VERSION_KEY));
                        values.put("sequence", parseInt(module, ORDER_KEY));

                        // Title rows live in LFLocalization, which clearModel doesn't touch;
                        // parseTitleSection clears them itself when a caption is present.
                        parseTitleSection(id, module);

                        clearModel(id);

                        parseColorSection(id, module, BG_COLOR_KEY, 1);
                        parseColorSection(id, module, FONT_COLOR_KEY, 2);
                        parseImagesSection(id, module, IMAGE_KEY, 22);

                        // If two modules map to the same id, the one processed later replaces the
                        // row, and its clearModel call removes the earlier module's colors and
                        // images.
                        db.insertWithOnConflict("LooknFeel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads target[paramKey][paramKey].value, the doubled nesting used by the server data; if
     * either object level is missing the result is false.
     */
    private boolean parseBoolean(JSONObject target, String paramKey) {
        JSONObject json;
        boolean out = false;

        json = target.optJSONObject(paramKey);

        if (json != null) {
            json = json.optJSONObject(paramKey);

            if (json != null) {
                out = json.optBoolean("value", false);
            }
        }

        return out;
    }

    /**
     * Same doubled lookup as parseBoolean; a missing level gives an empty string.
     */
    private String parseString(JSONObject target, String paramKey) {
        JSONObject json;
        String out = "";

        json = target.optJSONObject(paramKey);

        if (json != null) {
            json = json.optJSONObject(paramKey);

            if (json != null) {
                out = json.optString("value", "");
            }
        }

        return out;
    }

    /**
     * Same doubled lookup; a missing level or a non-numeric value gives 0, which parseModules
     * treats as having no actionType.
     */
    private int parseInt(JSONObject target, String paramKey) {
        JSONObject json;
        int out = 0;

        json = target.optJSONObject(paramKey);

        if (json != null) {
            json = json.optJSONObject(paramKey);

            if (json != null) {
                out = json.optInt("value", 0);
            }
        }

        return out;
    }

    /**
     * Looks up caption_ plus each code in Global.availableLanguages, e.g. caption_xx for code xx,
     * and stores its value as one LFLocalization row per language found. The owner's old titles
     * are deleted only when a caption object exists, so a section without one keeps its previous
     * titles.
     */
    private void parseTitleSection(int owner, JSONObject target) {
        JSONObject json = target.optJSONObject(TITLE_KEY);

        if (json != null) {

            dbHelper.deleteItems(String.valueOf(owner), "LFLocalization", "owner");

            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            values = new ContentValues();

            try {
                String key;
                JSONObject lang;

                for (String language : Global.availableLanguages) {
                    key = String.format("%s_%s", TITLE_KEY, language);
                    lang = json.optJSONObject(key);

                    if (lang != null) {
                        // All three columns are set on every pass, so the reused ContentValues
                        // never mixes languages.
                        values.put("owner", owner);
                        values.put("language", language);
                        values.put("localizedLFTitle", lang.optString("value"));

                        db.insertWithOnConflict("LFLocalization", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes every color, image and parameter row of one owner; LooknFeel and LFLocalization rows
     * are handled by their own replace or delete.
     */
    private void clearModel(int owner) {
        clearColorsForModel(owner);
        clearImagesForModel(owner);
        clearParamsForModel(owner);
    }

    private void clearColorsForModel(int owner) {
        dbHelper.deleteItems(String.valueOf(owner), "LFColor", "owner");
    }

    private void clearImagesForModel(int owner) {
        dbHelper.deleteItems(String.valueOf(owner), "LFImage", "owner");
    }

    private void clearParamsForModel(int owner) {
        dbHelper.deleteItems(String.valueOf(owner), "LooknFeelParameters", "owner");
    }

    /**
     * Reads target[colorKey][colorKey].hexValue and inserts one LFColor row with the owner and
     * colorType. Nothing is written when either object level is missing; a missing hexValue is
     * stored as an empty string.
     */
    private void parseColorSection(int owner, JSONObject target, String colorKey, int colorType) {
        JSONObject json = target.optJSONObject(colorKey);

        if (json != null) {
            json = json.optJSONObject(colorKey);
            if (json != null) {
                ContentValues values;
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                values = new ContentValues();

                try {
                    values.put("owner", owner);
                    values.put("type", colorType);
                    values.put("color", json.optString("hexValue"));
                    db.insertWithOnConflict("LFColor", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Builds one LFImage row for the owner and type, and saveImage fills its density columns with
     * image ids. The lookup key is imageKey, _android_ and the lower-case density name, e.g.
     * navBarIcon_android_xhdpi. The row is inserted even when no density entry is found, holding
     * only owner and type.
     */
    private void parseImagesSection(int owner, JSONObject data, String imageKey, int type) throws JSONException {
        JSONObject json;

        if (data != null) {
            json = data.optJSONObject(imageKey);

            if (json != null) {
                ContentValues values;
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                values = new ContentValues();

                try {
                    values.put("owner", owner);
                    values.put("type", type);

                    if (isInit) {
                        for (LFUtils.Dpi dpi : LFUtils.Dpi.values()) {
                            saveImage(values, json.optJSONObject(String.format("%s%s%s", imageKey, ANDROID_KEY, dpi.name().toLowerCase(Locale.ROOT))), dpi);
                        }
                    } else {
                        LFUtils.Dpi dpi = LFUtils.getScreenDpi(getContext());
                        saveImage(values, json.optJSONObject(String.format("%s%s%s", imageKey, ANDROID_KEY, dpi.name().toLowerCase(Locale.ROOT))), dpi);
                    }

                    db.insertWithOnConflict("LFImage", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Records one density variant: logoId becomes the images row id alongside its URL, the file
     * from ImageUtils.getDecorFile is downloaded when needed, and the id goes into the matching
     * density column of imageValues. A missing or non-integer logoId throws JSONException, which
     * rolls back the enclosing section's transaction and makes doInBackground return false.
     */
    private void saveImage(ContentValues imageValues, JSONObject json, LFUtils.Dpi dpi) throws JSONException {
        if (json != null) {
            ContentValues values;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            values = new ContentValues();

            try {
                int id = json.getInt("logoId");
                String url = json.optString("imageUrl");

                values.put("_id", id);
                values.put("url", url);

                try {
                    File imageDecorFile = ImageUtils.getDecorFile(id);

                    // During init every file is fetched again; otherwise a file already on disk is
                    // reused.
                    if (isInit || !imageDecorFile.exists()) {
                        Network.downloadImage(imageDecorFile, new NetworkRequest(url));
                    }

                    values.put("url", url);

                    // Only these four densities have columns; any other density still gets its
                    // images row but sets no column in imageValues.
                    switch (dpi) {
                        case HDPI:
                            imageValues.put("imageHdpi", id);
                            break;
                        case MDPI:
                            imageValues.put("imageMdpi", id);
                            break;
                        case XHDPI:
                            imageValues.put("imageXHdpi", id);
                            break;
                        case XXHDPI:
                            imageValues.put("imageXXHdpi", id);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads data[paramKey][paramKey].value as a string into LooknFeelParameters under the owner
     * and type; optString stores numbers and booleans in their string form, and a missing value as
     * an empty string.
     */
    private void parseParameter(int owner, JSONObject data, String paramKey, int type) {
        JSONObject json, param;

        json = data.optJSONObject(paramKey);

        if (json != null) {
            param = json.optJSONObject(paramKey);
            if (param != null) {
                ContentValues values;
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                values = new ContentValues();

                try {
                    values.put("owner", owner);
                    values.put("type", type);
                    values.put("parameter", param.optString("value"));
                    db.insertWithOnConflict("LooknFeelParameters", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
