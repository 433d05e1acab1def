/*
 * Maps one TouristInfo row through ORMLite. Contact details, map position, category, list flags
 * and favorite state are plain columns, while the title and descriptions come from the attached
 * TouristicInfoLocalization rows. Each text getter first calls checkCurrentLocalization and then
 * reads currentLocalization, returning "" when that is still null. isVisible builds on getTitle,
 * so an item without a usable title is hidden. Only the favorite flag has a setter; every other
 * value comes from the stored row.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.TouristicInfoLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of tourist information, listed by category and shown on the map with its category's
 * map icon. The status is the crowd status the back end reports (0 when unknown).
 */
@DatabaseTable(tableName = TouristInfoModel.TABLE_NAME)
public class TouristInfoModel extends BaseLocalizableModel<TouristicInfoLocalization> {

    public static final String TABLE_NAME = "TouristInfo";
    /**
     * The Java field is order but the column is sequence, so queries and orderBy calls must use
     * this constant rather than the field name.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String MAP_ICON_COLUMN = "mapIcon";
    public static final String WEBSITE_COLUMN = "website";
    public static final String EMAIL_COLUMN = "email";
    public static final String PHONE_COLUMN = "phone";
    public static final String ADDRESS_COLUMN = "address";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String YOUTUBE_COLUMN = "youtubeurllink";
    public static final String PDF_URL_COLUMN = "pdfUrl";
    public static final String CATEGORY_COLUMN = "category";
    public static final String ALTITUDE_COLUMN = "altitude";
    public static final String DISPLAY_IN_INFO_LIST_COLUMN = "displayInInfoList";
    public static final String DISPLAY_IN_POI_LIST_COLUMN = "displayInPoiList";
    public static final String STATUS_COLUMN = "status";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * ORMLite fills this with the TouristicInfoLocalization rows that point at this item. It is
     * lazy by default, so reading it queries the database.
     */
    @ForeignCollectionField
    private ForeignCollection<TouristicInfoLocalization> localizationFields;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * The id of a MapIcons row.
     */
    @DatabaseField(columnName = MAP_ICON_COLUMN)
    private int mapIcon;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = PDF_URL_COLUMN)
    private String pdfUrl;

    /**
     * The id of the item's category in the categories table.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN)
    private int category;

    @DatabaseField(columnName = ALTITUDE_COLUMN)
    private int altitude;

    /**
     * The two list flags are independent: an item can appear in the info list, the POI list, both
     * or neither.
     */
    @DatabaseField(columnName = DISPLAY_IN_INFO_LIST_COLUMN)
    private boolean displayInInfoList;

    @DatabaseField(columnName = DISPLAY_IN_POI_LIST_COLUMN)
    private boolean displayInPoiList;

    @DatabaseField(columnName = STATUS_COLUMN)
    private int status;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @Override
    public ForeignCollection<TouristicInfoLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * checkCurrentLocalization must run first, since it is what sets currentLocalization; when no
     * localization is set the title is the empty string.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        // Only a missing localization becomes ""; otherwise whatever the localization returns is
        // passed on unchanged.
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // Example: when checkCurrentLocalization leaves currentLocalization null, getTitle gives
        // "" and this returns false. A title of "" or null from the localization also hides the
        // item, since TextUtils.isEmpty treats both as empty.
        return !TextUtils.isEmpty(getTitle());
    }

    public int getOrder() {
        return order;
    }

    public int getMapIcon() {
        return mapIcon;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public int getCategory() {
        return category;
    }

    public int getAltitude() {
        return altitude;
    }

    public boolean isDisplayInInfoList() {
        return displayInInfoList;
    }

    public boolean isDisplayInPoiList() {
        return displayInPoiList;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; the favorite column keeps its old value until the model is saved
     * through its DAO.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
