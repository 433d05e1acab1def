package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.MMUserLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A networking user. The queries join this table with ratings, matches, chats, invitations and
 * timeline messages and read the name columns unqualified, so only this table may have columns
 * named full_name, first_name, last_name or name_insertion.
 */
@DatabaseTable(tableName = MMUserModel.TABLE_NAME)
public class MMUserModel extends BaseLocalizableModel<MMUserLocalization> {

    public static final String TABLE_NAME = "MMUsers";
    public static final String FULL_NAME_COLUMN = "full_name";
    public static final String FIRST_NAME_COLUMN = "first_name";
    public static final String LAST_NAME_COLUMN = "last_name";
    public static final String NAME_INSERTION_COLUMN = "name_insertion";
    public static final String TITLE_COLUMN = "title";
    public static final String ADDRESS_COLUMN = "address";
    public static final String SECTOR_COLUMN = "sector";
    public static final String EXPERTISE_COLUMN = "expertise";
    public static final String EXPERTISE_SHORT_COLUMN = "expertiseShort";
    public static final String PHONE_COLUMN = "phone";
    public static final String WEB_SITE_COLUMN = "web_site";
    public static final String POSITION_COLUMN = "position";
    public static final String COMPANY_COLUMN = "company";
    public static final String LOCATION_ID_COLUMN = "location_id";
    public static final String HIDDEN_COLUMN = "hidden";
    public static final String ABOUT_COLUMN = "about";
    public static final String INDUSTRY_COLUMN = "industry";
    public static final String HAS_EMAIL_COLUMN = "hasEmail";
    public static final String LINKED_IN_URL_COLUMN = "linkedInUrl";
    public static final String LINKED_IN_FULL_NAME_COLUMN = "linkedInFullName";
    public static final String LINKED_IN_ID_COLUMN = "linkedInId";
    public static final String LOCATION_COLUMN = "location";
    public static final String TWITTER_URL_COLUMN = "twitterUrl";
    public static final String FACEBOOK_URL_COLUMN = "facebookUrl";
    public static final String GOOGLE_PLUS_URL_COLUMN = "googlePlusUrl";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String TWITTER_SCREEN_NAME_COLUMN = "twitterScreenName";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * ORDER BY terms that sort users as getCurrentName(false) reads: by last name, or by the full
     * name for users without one, then by first name. For queries on MMUsers or joining it once.
     */
    public static final String ORDER_BY_CURRENT_NAME = "(CASE WHEN (" + LAST_NAME_COLUMN + " IS NULL OR "
            + LAST_NAME_COLUMN + " = '') THEN " + FULL_NAME_COLUMN + " ELSE " + LAST_NAME_COLUMN
            + " END) COLLATE LOCALIZED, " + FIRST_NAME_COLUMN + " COLLATE LOCALIZED";

    /**
     * The orders getComparator can combine; the first one that tells two users apart decides.
     */
    public enum SortParameter {
        BY_CURRENT_NAME
    }

    @ForeignCollectionField
    private ForeignCollection<MMUserLocalization> localizationFields;

    @DatabaseField(columnName = FULL_NAME_COLUMN)
    private String fullName;

    @DatabaseField(columnName = FIRST_NAME_COLUMN)
    private String firstName;

    @DatabaseField(columnName = LAST_NAME_COLUMN)
    private String lastName;

    @DatabaseField(columnName = NAME_INSERTION_COLUMN)
    private String nameInsertion;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = SECTOR_COLUMN)
    private String sector;

    @DatabaseField(columnName = EXPERTISE_COLUMN)
    private String expertise;

    /**
     * The expertise as short values joined by " + ", as the users filter searches it.
     */
    @DatabaseField(columnName = EXPERTISE_SHORT_COLUMN)
    private String expertiseShort;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = WEB_SITE_COLUMN)
    private String webSite;

    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;

    @DatabaseField(columnName = COMPANY_COLUMN)
    private String company;

    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    private int locationId;

    /**
     * Hidden users chose not to be shown in the users list.
     */
    @DatabaseField(columnName = HIDDEN_COLUMN)
    private boolean hidden;

    @DatabaseField(columnName = ABOUT_COLUMN)
    private String about;

    @DatabaseField(columnName = INDUSTRY_COLUMN)
    private String industry;

    @DatabaseField(columnName = HAS_EMAIL_COLUMN)
    private boolean hasEmail;

    @DatabaseField(columnName = LINKED_IN_URL_COLUMN)
    private String linkedInUrl;

    @DatabaseField(columnName = LINKED_IN_FULL_NAME_COLUMN)
    private String linkedInFullName;

    @DatabaseField(columnName = LINKED_IN_ID_COLUMN)
    private String linkedInId;

    @DatabaseField(columnName = LOCATION_COLUMN)
    private String location;

    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = FACEBOOK_URL_COLUMN)
    private String facebookUrl;

    @DatabaseField(columnName = GOOGLE_PLUS_URL_COLUMN)
    private String googlePlusUrl;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = TWITTER_SCREEN_NAME_COLUMN)
    private String twitterScreenName;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * The number of unread chat messages from this user, for the chat list; not stored.
     */
    private int chatCount;

    /**
     * How well the user matches the current user, for the chat list; not stored.
     */
    private int score;

    /**
     * Builds a comparator for lists holding MMUserModels only, applying the given orders in turn.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                MMUserModel left = (MMUserModel) lhs;
                MMUserModel right = (MMUserModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_CURRENT_NAME:
                            result = left.getCurrentName(false).compareToIgnoreCase(right.getCurrentName(false));
                            break;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * The user's name as it is shown: "first insertion last" when firstNameFirst, otherwise
     * "last, insertion first" as in sorted lists. Users without a last name show their full name;
     * "" when there is no name at all.
     */
    public String getCurrentName(boolean firstNameFirst) {
        if (TextUtils.isEmpty(lastName)) {
            return fullName == null ? "" : fullName;
        }
        StringBuilder name = new StringBuilder();
        if (firstNameFirst) {
            if (!TextUtils.isEmpty(firstName)) {
                name.append(firstName).append(' ');
            }
            if (!TextUtils.isEmpty(nameInsertion)) {
                name.append(nameInsertion).append(' ');
            }
            name.append(lastName);
        } else {
            name.append(lastName);
            if (!TextUtils.isEmpty(nameInsertion) || !TextUtils.isEmpty(firstName)) {
                name.append(", ");
            }
            if (!TextUtils.isEmpty(nameInsertion)) {
                name.append(nameInsertion).append(' ');
            }
            if (!TextUtils.isEmpty(firstName)) {
                name.append(firstName);
            }
        }
        return name.toString().trim();
    }

    @Override
    public ForeignCollection<MMUserLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * Users have no localized texts: the title is the name, first name first.
     */
    @Override
    public String getTitle() {
        return getCurrentName(true);
    }

    /**
     * Shown when the user has a name, as the user queries require.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(fullName) || !TextUtils.isEmpty(lastName);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNameInsertion() {
        return nameInsertion;
    }

    public String getAddress() {
        return address;
    }

    public String getSector() {
        return sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getAbout() {
        return about;
    }

    public boolean hasEmail() {
        return hasEmail;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getGooglePlusUrl() {
        return googlePlusUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
