/*
 * Maps one row of the Exhibitors table through ORMLite. Contact details, web and social links, a
 * map position, the event id and a favourite flag are plain columns. The title and the two
 * descriptions come from ExhibitorLocalization rows. Each localized getter first calls
 * checkCurrentLocalization, then reads currentLocalization and falls back to "" when there is
 * none. isVisible builds on getTitle, and favorite is the only stored value that can be changed
 * from outside.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.ExhibitorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An exhibitor of an event. Its title and descriptions are localized; its locations, speakers,
 * users and facilities are ItemRelations rows with the exhibitor on the left (action type 2).
 */
@DatabaseTable(tableName = ExhibitorModel.TABLE_NAME)
public class ExhibitorModel extends BaseLocalizableModel<ExhibitorLocalization> {

    /**
     * The field annotations and queries elsewhere both use these column names, so changing a value
     * renames the stored column for every query that uses the constant.
     */
    public static final String TABLE_NAME = "Exhibitors";
    public static final String ADDRESS_COLUMN = "address";
    public static final String PHONE_COLUMN = "phone";
    public static final String CELL_PHONE_COLUMN = "cellPhone";
    public static final String EMAIL_COLUMN = "email";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE_1_COLUMN = "website1";
    public static final String WEBSITE_2_COLUMN = "website2";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String FAX_COLUMN = "fax";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * ORMLite fills this with the ExhibitorLocalization rows whose foreign field points at this
     * exhibitor when the object is read through a DAO; on an object made with new it stays null.
     */
    @ForeignCollectionField
    private ForeignCollection<ExhibitorLocalization> localizationFields;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = CELL_PHONE_COLUMN)
    private String cellPhone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = WEBSITE_1_COLUMN)
    private String website1;

    @DatabaseField(columnName = WEBSITE_2_COLUMN)
    private String website2;

    @DatabaseField(columnName = FACEBOOK_COLUMN)
    private String facebook;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = LINKEDIN_COLUMN)
    private String linkedin;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = BROCHURE_COLUMN)
    private String brochure;

    @DatabaseField(columnName = FAX_COLUMN)
    private String fax;

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private double longitude;

    /**
     * The owning event is kept as a bare int id, not an ORMLite foreign object, so no event row is
     * loaded together with the exhibitor.
     */
    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @Override
    public ForeignCollection<ExhibitorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // checkCurrentLocalization has to run first so that currentLocalization is set before it
        // is read. With no localization the title is "", but an existing localization's title is
        // returned unchanged, so a null title stays null.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Follows the same pattern as getTitle: "" without a localization, otherwise the
     * localization's brief description as stored.
     */
    public String getBriefDescription() {
        checkCurrentLocalization();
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
        // TextUtils.isEmpty treats null and "" alike, so a missing localization and a null or
        // zero-length title both hide the exhibitor. A title made only of spaces still counts as
        // visible.
        return !TextUtils.isEmpty(getTitle());
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getWebsite1() {
        return website1;
    }

    public String getWebsite2() {
        return website2;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getBrochure() {
        return brochure;
    }

    public String getFax() {
        return fax;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getEventId() {
        return eventId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; the favorite column keeps its old value until the object is
     * written back, for example through a DAO update.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
