/*
 * Reads and writes string settings in the SQLite Config key-value table and converts stored values
 * to booleans, ints, floats and dates. When a value is missing or cannot be read, the getters fall
 * back to false, 0 or null.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

import java.text.ParseException;
import java.util.Date;

public abstract class ConfigUnits {

    public static void saveToConfig(SQLiteDataHelper helper, String key, String value, boolean isGlobal) {
        // For a global setting, every existing row with this key is deleted first, outside the
        // transaction below. Otherwise an old row is replaced only if the table's constraints
        // report a conflict on insert.
        if (isGlobal) {
            helper.getWritableDatabase().delete("Config", "key IS ?", new String[]{key});
        }

        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            database.insertWithOnConflict("Config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static String getString(SQLiteDataHelper helper, String key) {
        return helper.getConfigValue(key);
    }

    public static boolean getBoolean(SQLiteDataHelper helper, String key) {
        boolean result = false;
        String resultStr = helper.getConfigValue(key);
        if (!TextUtils.isEmpty(resultStr)) {
            // Accepts true in any letter case, or 1. Anything else, such as yes, yields false.
            if (resultStr.equalsIgnoreCase("true") || resultStr.equals("1"))
                result = true;
            else if (resultStr.equalsIgnoreCase("false") || resultStr.equals("0"))
                result = false;
        }
        return result;
    }

    public static int getInt(SQLiteDataHelper helper, String key) {
        int result = 0;
        String resultStr = helper.getConfigValue(key);
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                // Text that does not parse, such as 12a, leaves the result at 0, so a bad value
                // and a stored 0 look the same to callers.
                result = Integer.valueOf(resultStr);
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    public static float getFloat(SQLiteDataHelper helper, String key) {
        float result = 0;
        String resultStr = helper.getConfigValue(key);
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                // As in getInt, an unparsable value leaves the result at 0.
                result = Float.valueOf(resultStr);
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    public static Date getEventStart(SQLiteDataHelper helper) {
        String value = helper.getConfigValue("eventDateStart");
        try {
            // A value that the NEWS format cannot parse yields null rather than an exception.
            return DateUtils.NEWS.parse(value);
        } catch (ParseException ignored) {
        }
        return null;
    }

    public static Date getEventEnd(SQLiteDataHelper helper) {
        String value = helper.getConfigValue("eventDateEnd");
        try {
            // The end date follows the same rule: a parse failure returns null.
            return DateUtils.NEWS.parse(value);
        } catch (ParseException ignored) {
        }
        return null;
    }
}
