/*
 * Maps a row of the PublicEvents table, for public and downloaded private events alike. It reads
 * the localized title and description through the base class's checkCurrentLocalization and
 * currentLocalization, falling back to "" when no localization is set. isVisible depends on
 * getTitle, so an event without a localized title is hidden. The other members store flags, times,
 * colors and the place and hand them back unchanged; ORMLite persists the fields, not the
 * accessors.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.EventLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An event the app knows: a public one from the events list, or a private one downloaded with
 * its code (then its page is a ContentPageModel with the same eventId). The flags isDownload,
 * favorite and isPublic are read unqualified by the events query, so no table joined with this
 * one may have columns of those names.
 */
@DatabaseTable(tableName = EventModel.TABLE_NAME)
public class EventModel extends BaseLocalizableModel<EventLocalization> {

    /**
     * The table name is PublicEvents although private events are stored here too. The constants
     * are the stored column names, so changing a value renames a column that existing rows and the
     * events query use.
     */
    public static final String TABLE_NAME = "PublicEvents";
    public static final String CODE_COLUMN = "code";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String ACTION_BAR_COLOR_COLUMN = "actionBarColor";
    public static final String BUTTONS_COLOR_COLUMN = "buttonsColor";
    public static final String PRICE_COLUMN = "price";
    public static final String IS_PUBLIC_COLUMN = "isPublic";
    public static final String REGISTRATION_URL_COLUMN = "registrationUrl";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String ADDRESS_COLUMN = "address";
    public static final String WITHOUT_CONTENT_COLUMN = "withoutContent";
    public static final String LOGIN_REQUIRED_COLUMN = "loginRequired";
    public static final String IS_DOWNLOAD_COLUMN = "isDownload";
    public static final String FAVORITE_COLUMN = "favorite";
    /**
     * Set while the event is still registered for push on the server although it was deleted
     * here; such events are unregistered again later.
     */
    public static final String PUSH_NOT_DELETED_COLUMN = "isConnectionBetweenEventAndPushNotDeleted";

    /**
     * ORMLite fills this with the EventLocalization rows whose foreign field points at this event.
     * It is lazy by default, it is null on an event built in code, and getLocalizationFields
     * passes it to the base class.
     */
    @ForeignCollectionField
    private ForeignCollection<EventLocalization> localizationFields;

    /**
     * The account code the event's data and notifications are requested with.
     */
    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    /**
     * Stored as text through DATE_STRING. Either time may be null, and no check here keeps the end
     * after the start.
     */
    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    @DatabaseField(columnName = ACTION_BAR_COLOR_COLUMN)
    private String actionBarColor;

    @DatabaseField(columnName = BUTTONS_COLOR_COLUMN)
    private String buttonsColor;

    @DatabaseField(columnName = PRICE_COLUMN)
    private String price;

    /**
     * The flags are primitives, so each is false on a new event until set. The events query reads
     * isPublic, isDownload and favorite from this table by their bare names.
     */
    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;

    @DatabaseField(columnName = REGISTRATION_URL_COLUMN)
    private String registrationUrl;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * withoutContent and loginRequired are only stored and returned here; nothing in this class
     * acts on them.
     */
    @DatabaseField(columnName = WITHOUT_CONTENT_COLUMN)
    private boolean withoutContent;

    @DatabaseField(columnName = LOGIN_REQUIRED_COLUMN)
    private boolean loginRequired;

    @DatabaseField(columnName = IS_DOWNLOAD_COLUMN)
    private boolean isDownload;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = PUSH_NOT_DELETED_COLUMN)
    private boolean isConnectionBetweenEventAndPushNotDeleted;

    @Override
    public ForeignCollection<EventLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization is called before currentLocalization is read, so that field is
        // set first. The title and the description fall back to "" only when there is no
        // localization, not when it holds a null text.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // TextUtils.isEmpty counts both null and "" as empty, so an event is hidden when no
        // localization exists and also when its title is empty.
        return !TextUtils.isEmpty(getTitle());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * setIsPublic, setIsDownload and setIsConnectionBetweenEventAndPushNotDeleted differ from
     * their field names. This does not matter for storage, because by default ORMLite reads and
     * writes the fields themselves.
     */
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isWithoutContent() {
        return withoutContent;
    }

    public void setWithoutContent(boolean withoutContent) {
        this.withoutContent = withoutContent;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /**
     * isDownload and isFavorite return the flags as stored; setting a flag here changes only this
     * object until it is saved.
     */
    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isConnectionBetweenEventAndPushNotDeleted() {
        return isConnectionBetweenEventAndPushNotDeleted;
    }

    public void setIsConnectionBetweenEventAndPushNotDeleted(boolean notDeleted) {
        this.isConnectionBetweenEventAndPushNotDeleted = notDeleted;
    }
}
