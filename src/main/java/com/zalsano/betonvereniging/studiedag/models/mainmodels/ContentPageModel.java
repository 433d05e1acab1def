/*
 * Maps a content page row and reads its localized text through the base class. getTitle and
 * getContent first call checkCurrentLocalization and then read the inherited currentLocalization,
 * falling back to "" when there is none, and isVisible builds on getTitle. getDate formats the
 * start and end times with DateUtils, using a time zone the caller gives and the app-wide
 * Global.currentLanguage. The location is a foreign row and setLocation writes only its id; the
 * other fields are stored and returned unchanged.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentPageLocalization;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A content page: a free page of the app (opened by its action type or from a content list), or
 * the page of a private event (eventId set). The events query joins this table as "C" next to
 * PublicEvents and reads favorite, isDownload and isPublic unqualified, so those names belong to
 * PublicEvents alone.
 */
@DatabaseTable(tableName = ContentPageModel.TABLE_NAME)
public class ContentPageModel extends BaseLocalizableModel<ContentPageLocalization> {

    /**
     * These values are the column names ORMLite creates and reads. Queries that join this table by
     * name depend on them, so changing one renames the stored column.
     */
    public static final String TABLE_NAME = "ContentPages";
    public static final String CODE_COLUMN = "code";
    public static final String LINKED_IN_COLUMN = "linkedin";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEB_SITE_COLUMN = "website";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String LOCATION_COLUMN = "locationId";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    /**
     * The column is cp_order rather than order, which is an SQL keyword and would need quoting in
     * every query that sorts on it.
     */
    public static final String ORDER_COLUMN = "cp_order";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String PRICE_COLUMN = "price";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String ACTION_BAR_COLOR_COLUMN = "actionBarColor";
    public static final String BUTTONS_COLOR_COLUMN = "buttonsColor";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String ADDRESS_COLUMN = "address";

    /**
     * ORMLite fills this with the ContentPageLocalization rows whose foreign field points at this
     * page. It is not eager by default, so it is read from the database when iterated, and it is
     * null on a page built in code rather than read through a DAO.
     */
    @ForeignCollectionField
    private ForeignCollection<ContentPageLocalization> localizationFields;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = LINKED_IN_COLUMN)
    private String linkedIn;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    /**
     * The page's location, read in full (with its floor id) when the page is read, so the details
     * screen can show and open it.
     */
    @DatabaseField(columnName = LOCATION_COLUMN, foreign = true, foreignAutoRefresh = true,
                   foreignColumnName = "_id")
    private LocationModel location;

    /**
     * Primitive doubles, so a page whose position was never set reads as 0.0, 0.0 rather than
     * null.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * The module this page stands for (19, 20 or 21 open a page by action type), 0 for none.
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    /**
     * Holds 0, the int default, when the page belongs to no event; the page of a private event
     * carries that event's id.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    /**
     * The colors are kept as the text received; this class does not parse or check them.
     */
    @DatabaseField(columnName = ACTION_BAR_COLOR_COLUMN)
    private String actionBarColor;

    @DatabaseField(columnName = BUTTONS_COLOR_COLUMN)
    private String buttonsColor;

    /**
     * Both times are read by getDate, are stored as formatted text through DATE_STRING, and may be
     * null.
     */
    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @Override
    public ForeignCollection<ContentPageLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization is called before currentLocalization is read, so that field is
        // set first. Without a localization the title is "" rather than null.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * The page's text in the current language, "" without a localization.
     */
    public String getContent() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getContent();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty is true for both null and "", so a page is hidden when it has no
        // localization and also when its title is empty.
        return !TextUtils.isEmpty(getTitle());
    }

    /**
     * The page's date as the details screen shows it, in the given time zone: "" without a start
     * time, "<day>, <start> - <end>" within one day, "<first day> - <last day>" over more days.
     */
    public String getDate(Context context, String timeZone) {
        StringBuilder dateBuilder = new StringBuilder();
        if (startTime != null) {
            // Builds the day text of the start in the given zone, lowercased and with its dots
            // removed; it is also the key for the same-day test below. The dot is escaped because
            // replaceAll takes a regular expression, where a bare dot would match and delete every
            // character. For example, a formatter result of "Di. 4" becomes "di 4".
            String startDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
                    .format(startTime).toLowerCase().replaceAll("\\.", "");
            // Appends the start time formatted for content pages, which gives "<day>, <start>"
            // when there is no end time.
            dateBuilder.append(startDay).append(", ").append(DateUtils.format(context,
                    DateUtils.Type.CONTENT_PAGE, startTime, true, timeZone, Global.currentLanguage));
            // An end time without a start time is never shown, because this check sits inside the
            // start-time branch.
            if (endTime != null) {
                String endDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage)
                        .format(endTime).toLowerCase().replaceAll("\\.", "");
                // Same day means equal day texts: two times count as one day when their formatted
                // days match in the given zone, not by comparing the Date values.
                if (startDay.equals(endDay)) {
                    dateBuilder.append(" - ").append(DateUtils.format(context,
                            DateUtils.Type.CONTENT_PAGE, endTime, true, timeZone, Global.currentLanguage));
                } else {
                    // Starts a new builder, which drops the ", <start>" already appended, so over
                    // several days only the two days show. A start of "di 4" and an end of "wo 5"
                    // give "di 4 - wo 5".
                    dateBuilder = new StringBuilder().append(startDay).append(" - ").append(endDay);
                }
            }
        }
        return dateBuilder.toString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public LocationModel getLocation() {
        return location;
    }

    /**
     * Stores only the location id; the location itself is read with the page.
     */
    public void setLocation(int location) {
        // Always replaces the location with a new LocationModel that has only its id set;
        // getLocation returns this bare object until the page is read again.
        this.location = new LocationModel();
        this.location.setId(location);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(String actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public String getButtonsColor() {
        return buttonsColor;
    }

    public void setButtonsColor(String buttonsColor) {
        this.buttonsColor = buttonsColor;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
