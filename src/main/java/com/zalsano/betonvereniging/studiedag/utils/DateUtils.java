package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats of the app: the layouts the back end sends dates in, the layout the local
 * database keeps them in, and the layouts dates are shown in.
 *
 * The shared formats below are plain SimpleDateFormat instances and not thread-safe; the methods
 * build a new format on every call.
 */
public abstract class DateUtils {

    /**
     * The app's only language; the shared display formats are built for it.
     */
    private static final Locale DUTCH = new Locale("nl");

    /**
     * Dates are stored by ORMLite as text in this layout, in the device time zone. Day lookups
     * compare the first 10 characters (yyyy-MM-dd) and "now" filters the first 16
     * (yyyy-MM-dd HH:mm), so the layout is fixed-width.
     */
    private static final String SQL_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    private static final String SQL_PARSE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SQL_NOW_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Layout of the back end's date-time fields. Anything after the seconds (fractions, an offset)
     * is left unread by parse(String).
     */
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Program, meeting and unavailable times ("start-time", "from", ...): the event's wall clock,
     * read in the device time zone as the schedule shows them.
     */
    public static final SimpleDateFormat PROGRAMS = new SimpleDateFormat(SERVER_FORMAT, Locale.US);

    /**
     * The day of a program as shown above its times and on the day tabs, e.g. "dinsdag 10 maart".
     */
    public static final SimpleDateFormat PROGRAMS_TO_DATE = new SimpleDateFormat("EEEE d MMMM", DUTCH);

    /**
     * Day dates such as the event's start and end in the configuration, e.g. "10-03-2015".
     */
    public static final SimpleDateFormat NEWS = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    /**
     * The "date" of a news item from the back end.
     */
    public static final SimpleDateFormat NEWS_FROM = new SimpleDateFormat(SERVER_FORMAT, Locale.US);

    /**
     * UTC date-time fields of the back end, such as a notification's "sentAtUtc".
     */
    public static final SimpleDateFormat JSON = utc(SERVER_FORMAT);

    /**
     * A due date of a bucket goal as shown and picked, e.g. "10 maart 2015".
     */
    public static final SimpleDateFormat BUCKET_DISPLAY = new SimpleDateFormat("d MMMM yyyy", DUTCH);

    /**
     * Time stamp in the names of picture files taken with the camera.
     */
    public static final SimpleDateFormat NETWORKING_REGISTER = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * What format(...) shows: SCHEDULE and CONTENT_PAGE the time of day, CHAT the day and time.
     */
    public enum Type {
        SCHEDULE,
        CONTENT_PAGE,
        CHAT
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * An empty or null zone leaves the device time zone.
     */
    private static SimpleDateFormat withTimeZone(String pattern, Locale locale, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        if (!TextUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format;
    }

    private static Locale locale(String language) {
        return TextUtils.isEmpty(language) ? DUTCH : new Locale(language);
    }

    /**
     * Reads a date stored in the database. Only the part up to the seconds is read.
     */
    public static Date parseSqlDate(String value) throws ParseException {
        return new SimpleDateFormat(SQL_PARSE_FORMAT, Locale.US).parse(value);
    }

    /**
     * Writes a date in the layout the database stores it in.
     */
    public static String formatSqlDate(Date date) {
        return new SimpleDateFormat(SQL_FORMAT, Locale.US).format(date);
    }

    /**
     * The current minute in the stored layout, to compare with SUBSTR(column, 1, 16).
     */
    public static String getNow() {
        return new SimpleDateFormat(SQL_NOW_FORMAT, Locale.US).format(new Date());
    }

    /**
     * UTC date-time fields of the back end ("postedAtUtc", "startUtc", "dueDateUtc", ...).
     */
    public static SimpleDateFormat getUTCFormJSON() {
        return utc(SERVER_FORMAT);
    }

    /**
     * The UTC start and end of content pages and public events ("startTimeUtc", ...).
     */
    public static SimpleDateFormat getContentPagesUTC() {
        return utc(SERVER_FORMAT);
    }

    /**
     * The day of an event, e.g. "di 10 mrt 2015" (callers drop the dots).
     */
    public static SimpleDateFormat getEventsWithTimeZone(String timeZone, String language) {
        return withTimeZone("EEE d MMM yyyy", locale(language), timeZone);
    }

    /**
     * The month of an event, as the section title of the events list.
     */
    public static SimpleDateFormat getEventsMonthWithTimeZone(String timeZone, String language) {
        return withTimeZone("MMMM", locale(language), timeZone);
    }

    public static SimpleDateFormat getEventsMonthYearWithTimeZone(String timeZone, String language) {
        return withTimeZone("MMMM yyyy", locale(language), timeZone);
    }

    /**
     * A due or achieved date of a bucket goal as shown, in the given zone.
     */
    public static SimpleDateFormat getBucketWithTimeZone(String timeZone) {
        return withTimeZone("d MMMM yyyy", DUTCH, timeZone);
    }

    /**
     * A due date as sent to the back end; the caller appends the offset.
     */
    public static SimpleDateFormat getBucketSendWithTimeZone(String timeZone) {
        return withTimeZone("yyyy-MM-dd HH:mm:ss", Locale.US, timeZone);
    }

    /**
     * Formats a date for display. The time of day follows the device's 12/24-hour setting. With
     * inTimeZone the date is shown in timeZone (the event's zone), otherwise in the device zone,
     * the zone in which program times are kept.
     */
    public static String format(Context context, Type type, Date date, boolean inTimeZone, String timeZone, String language) {
        String time = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        String pattern;
        switch (type) {
            case CHAT:
                pattern = "d MMM, " + time;
                break;
            case SCHEDULE:
            case CONTENT_PAGE:
            default:
                pattern = time;
                break;
        }
        return withTimeZone(pattern, locale(language), inTimeZone ? timeZone : null).format(date);
    }

    /**
     * True when now is at or after date. Without withTime only the days are compared: today in the
     * given zone against the day of date, so the whole first day counts.
     */
    public static boolean after(String timeZone, Date date, boolean withTime) {
        return compareNowWith(timeZone, date, withTime) >= 0;
    }

    /**
     * True when now is at or before date; without withTime the whole last day counts.
     */
    public static boolean before(String timeZone, Date date, boolean withTime) {
        return compareNowWith(timeZone, date, withTime) <= 0;
    }

    private static int compareNowWith(String timeZone, Date date, boolean withTime) {
        Date now = new Date();
        if (withTime) {
            return now.compareTo(date);
        }
        // yyyyMMdd texts order as the days do.
        String today = withTimeZone("yyyyMMdd", Locale.US, timeZone).format(now);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
        return today.compareTo(day);
    }
}
