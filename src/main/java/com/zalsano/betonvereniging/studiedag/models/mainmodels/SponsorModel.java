/*
 * Maps one row of the Sponsors table through ORMLite. Title and descriptions come from the current
 * SponsorLocalization after checkCurrentLocalization, falling back to empty strings, and isVisible
 * hides sponsors whose title is empty. Contact details, websites, social links, brochure and the
 * onHome, inList and toDetails flags are plain columns with getters and no setters.
 * FEED_SEQUENCE_COMPARATOR orders sponsors by their sequence column and then by localized title.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.SponsorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A sponsor. Sponsors on the home screen run in the sponsor feed in their sequence; only those
 * marked inList appear in the sponsors list.
 */
@DatabaseTable(tableName = SponsorModel.TABLE_NAME)
public class SponsorModel extends BaseLocalizableModel<SponsorLocalization> {

    public static final String TABLE_NAME = "Sponsors";
    public static final String ADDRESS_COLUMN = "address";
    public static final String ON_HOME_COLUMN = "onHome";
    public static final String PHONE_COLUMN = "phone";
    public static final String CELL_PHONE_COLUMN = "cellPhone";
    public static final String EMAIL_COLUMN = "email";
    /**
     * The position in the home screen's sponsor feed.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String WEBSITE_COLUMN = "website";
    public static final String WEBSITE_2_COLUMN = "website2";
    public static final String WEBSITE_3_COLUMN = "website3";
    public static final String BILLING_ADDRESS_COLUMN = "billingAddres";
    public static final String IN_LIST_COLUMN = "inList";
    public static final String TO_DETAILS_COLUMN = "toDetails";
    public static final String FACEBOOK_COLUMN = "facebook";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String LINKEDIN_COLUMN = "linkedin";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String BROCHURE_COLUMN = "brochure";
    public static final String CONTACT_PERSON_COLUMN = "contactPerson";

    /**
     * Orders the sponsor feed: by sequence, then by title ignoring case.
     */
    public static final Comparator<SponsorModel> FEED_SEQUENCE_COMPARATOR = new Comparator<SponsorModel>() {
        @Override
        public int compare(SponsorModel lhs, SponsorModel rhs) {
            // Uses an explicit three-way comparison instead of subtraction, so extreme order
            // values cannot overflow. Example: orders 2 and 5 give -1, while equal orders such as
            // 3 and 3 fall through to the titles.
            int result = lhs.order < rhs.order ? -1 : lhs.order == rhs.order ? 0 : 1;
            if (result == 0) {
                // Example: "beta" against "Alpha" gives a positive result, so Alpha comes first. A
                // sponsor without a localization has the title "", which sorts before titled
                // sponsors with the same order.
                result = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
            return result;
        }
    };

    /**
     * ORMLite fills this with the SponsorLocalization rows whose foreign field refers to this
     * sponsor.
     */
    @ForeignCollectionField
    private ForeignCollection<SponsorLocalization> localizationFields;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = ON_HOME_COLUMN)
    private boolean onHome;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = CELL_PHONE_COLUMN)
    private String cellPhone;

    /**
     * The address itself is stored as text here, unlike the hasEmail flag that speakers and
     * participants keep.
     */
    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    /**
     * The field is named order but the column is sequence, so queries must use ORDER_COLUMN.
     * FEED_SEQUENCE_COMPARATOR reads the field directly.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = WEBSITE_2_COLUMN)
    private String website2;

    @DatabaseField(columnName = WEBSITE_3_COLUMN)
    private String website3;

    /**
     * The column name is the value of BILLING_ADDRESS_COLUMN exactly as written, not the field
     * name.
     */
    @DatabaseField(columnName = BILLING_ADDRESS_COLUMN)
    private String billingAddress;

    /**
     * The inList column maps to the field onList and is read with isOnList; queries must filter on
     * IN_LIST_COLUMN.
     */
    @DatabaseField(columnName = IN_LIST_COLUMN)
    private boolean onList;

    /**
     * Whether tapping the sponsor opens its details (otherwise its website).
     */
    @DatabaseField(columnName = TO_DETAILS_COLUMN)
    private boolean toDetails;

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

    @DatabaseField(columnName = CONTACT_PERSON_COLUMN)
    private String contactPerson;

    @Override
    public ForeignCollection<SponsorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        // Returns "" without a localization; the description getters below follow the same steps.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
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
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // Relies on the empty-string fallback in getTitle, so sponsors without a localization are
        // hidden too.
        return !TextUtils.isEmpty(getTitle());
    }

    public String getAddress() {
        return address;
    }

    public boolean isOnHome() {
        return onHome;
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

    public int getOrder() {
        return order;
    }

    public String getWebsite() {
        return website;
    }

    public String getWebsite2() {
        return website2;
    }

    public String getWebsite3() {
        return website3;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public boolean isOnList() {
        return onList;
    }

    public boolean isToDetails() {
        return toDetails;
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

    public String getContactPerson() {
        return contactPerson;
    }
}
