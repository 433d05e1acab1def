/*
 * Maps one row of the Speakers table through ORMLite and gives each speaker a display name and a
 * sort order. Names and descriptions come from the current SpeakerLocalization after
 * checkCurrentLocalization, falling back to empty strings. The insertion, contact details,
 * company, links and event id are plain columns. getTitle joins the localized names with the
 * stored insertion, isVisible depends on the localized last name, and compareTo sorts by last name
 * and then first name. setFavorite is the one setter.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.SpeakerLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A speaker of an event, linked to programs, exhibitors and novelties through ItemRelations
 * (action type 4). The names and descriptions are localized; the name shows as "first insertion
 * last".
 */
@DatabaseTable(tableName = SpeakerModel.TABLE_NAME)
public class SpeakerModel extends BaseLocalizableModel<SpeakerLocalization> implements Comparable<SpeakerModel> {

    public static final String TABLE_NAME = "Speakers";
    /**
     * The person's title, such as "dr.".
     */
    public static final String NAME_TITLE_COLUMN = "nameTitle";
    public static final String POSITION_COLUMN = "position";
    public static final String INSERTION_COLUMN = "insertion";
    public static final String PHONE_COLUMN = "phone";
    public static final String ADDRESS_COLUMN = "address";
    public static final String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String COMPANY_COLUMN = "company";
    public static final String WEBSITE_COLUMN = "website";
    public static final String TWITTER_URL_COLUMN = "twitterUrl";
    public static final String LINKEDIN_URL_COLUMN = "linkedinUrl";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * ORMLite fills this with the SpeakerLocalization rows whose foreign field refers to this
     * speaker, and getLocalizationFields returns it.
     */
    @ForeignCollectionField
    private ForeignCollection<SpeakerLocalization> localizationFields;

    @DatabaseField(columnName = NAME_TITLE_COLUMN)
    private String nameTitle;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    /**
     * The insertion is not localized: getTitle reads this field directly and places it between the
     * localized names.
     */
    @DatabaseField(columnName = INSERTION_COLUMN)
    private String insertion;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    /**
     * Whether the person can be mailed through the back end; the address itself is not sent.
     */
    @DatabaseField(columnName = HAS_EMAIL_COLUMN)
    private boolean hasEmail;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String companyName;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = LINKEDIN_URL_COLUMN)
    private String linkedinUrl;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @Override
    public ForeignCollection<SpeakerLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * Calls checkCurrentLocalization before reading currentLocalization, and returns "" rather
     * than null when no localization is set. The other localized getters follow the same steps.
     */
    public String getFirstName() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFirstName();
    }

    public String getLastName() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getLastName();
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * "first insertion last", leaving out the empty parts.
     */
    @Override
    public String getTitle() {
        // A space is added only once the builder holds text, so skipped parts leave no leading or
        // doubled spaces. Example: "First", null and "Last" give "First Last"; with insertion
        // "van" they give "First van Last"; with nothing set the result is "".
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {getFirstName(), insertion, getLastName()}) {
            if (!TextUtils.isEmpty(part)) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part);
            }
        }
        return name.toString();
    }

    /**
     * Hidden without a last name in the current language, as in the lists.
     */
    @Override
    public boolean isVisible() {
        // getLastName yields "" without a localization, so such a speaker is hidden; the first
        // name and insertion do not count.
        return !TextUtils.isEmpty(getLastName());
    }

    /**
     * By last name, then first name, ignoring case.
     */
    @Override
    public int compareTo(SpeakerModel another) {
        // String.valueOf keeps a null name from throwing, and that name is compared as the text
        // "null". Example: "Alpha" and "alpha" give 0, so the first names decide, and "beta" comes
        // before "Gamma". The insertion is never compared, so two speakers who differ only in
        // their insertion compare equal.
        int result = String.valueOf(getLastName()).compareToIgnoreCase(String.valueOf(another.getLastName()));
        if (result == 0) {
            result = String.valueOf(getFirstName()).compareToIgnoreCase(String.valueOf(another.getFirstName()));
        }
        return result;
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public String getPosition() {
        return position;
    }

    public String getInsertion() {
        return insertion;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public boolean hasEmail() {
        return hasEmail;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getWebsite() {
        return website;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public int getEventId() {
        return eventId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; the favorite column changes when the row is written back through
     * ORMLite.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
