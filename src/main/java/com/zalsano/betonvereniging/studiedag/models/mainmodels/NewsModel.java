/*
 * A news row read and written through ORMLite, with its title and descriptions taken from the
 * current localization that the inherited localization support selects. Each text getter calls
 * checkCurrentLocalization first and falls back to "" when no localization is chosen, and
 * visibility follows from a non-empty title. getComparator sorts lists of these items by date,
 * newest first, and/or by title. The user's favorite flag and the back end's personal-news flag
 * are separate and can be set together or apart.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.NewsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

/**
 * A news item. The date is kept in milliseconds in date_column; the submodule tells which news
 * module (action type) the item belongs to, as the news queries join Submodule on submoduleId.
 */
@DatabaseTable(tableName = NewsModel.TABLE_NAME)
public class NewsModel extends BaseLocalizableModel<NewsLocalization> {

    public static final String TABLE_NAME = "News";
    public static final String TWITTER_COLUMN = "twitter";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String DATE_COLUMN = "date_column";
    public static final String SUBMODULE_COLUMN = "submoduleId";
    public static final String FAVORITE_COLUMN = "favorite";
    /**
     * Personal news: items the back end marked for the logged in user.
     */
    public static final String FAVORITE_FROM_BACK_END_COLUMN = "favoriteSetFromBackEnd";

    /**
     * The orders getComparator can combine; the first one that tells two items apart decides.
     */
    public enum SortParameter {
        BY_DATE_DESC,
        BY_TITLE
    }

    @ForeignCollectionField
    private ForeignCollection<NewsLocalization> localizationFields;

    @DatabaseField(columnName = TWITTER_COLUMN)
    private String twitter;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Milliseconds since the epoch; getDate wraps this value in a Date.
     */
    @DatabaseField(columnName = DATE_COLUMN)
    private long date;

    /**
     * Without foreignAutoRefresh, ORMLite fills only the submodule's _id when a news row is read,
     * unless it is refreshed.
     */
    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true, foreignColumnName = "_id")
    private SubmoduleModel submodule;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = FAVORITE_FROM_BACK_END_COLUMN)
    private boolean favoriteSetFromBackEnd;

    /**
     * Builds a comparator for lists holding NewsModels only, applying the given orders in turn.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // The casts throw ClassCastException if the list holds anything other than
                // NewsModels.
                NewsModel left = (NewsModel) lhs;
                NewsModel right = (NewsModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_DATE_DESC:
                            // Inverted order puts newer items first: left.date 2000 and right.date
                            // 1000 give -1, so left comes first. Equal dates give 0, so the next
                            // parameter decides.
                            result = left.date < right.date ? 1 : left.date == right.date ? 0 : -1;
                            break;
                        case BY_TITLE:
                            // Items without a current localization have the title "", so they sort
                            // before titled ones.
                            result = left.getTitle().compareToIgnoreCase(right.getTitle());
                            break;
                    }
                    // The first nonzero result decides. With no parameters every pair compares as
                    // equal, so the list order is left as it is.
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    @Override
    public ForeignCollection<NewsLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // The localization must be checked before currentLocalization is read. The null check
        // returns "" instead of throwing.
        checkCurrentLocalization();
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

    @Override
    public boolean isVisible() {
        // An item with no title in the current localization counts as not visible.
        return !TextUtils.isEmpty(getTitle());
    }

    public String getTwitter() {
        return twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public int getEventId() {
        return eventId;
    }

    public Date getDate() {
        // A new Date is built on each call, so changing the returned object does not alter the
        // stored millis.
        return new Date(date);
    }

    public SubmoduleModel getSubmodule() {
        return submodule;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        // This setter leaves favoriteSetFromBackEnd unchanged; use the two-argument form to reset
        // both flags.
        this.favorite = favorite;
    }

    /**
     * Sets both flags at once: the user's own choice and the back end's personal news mark.
     */
    public void setFavorite(boolean favorite, boolean favoriteSetFromBackEnd) {
        this.favorite = favorite;
        this.favoriteSetFromBackEnd = favoriteSetFromBackEnd;
    }

    public boolean isFavoriteSetFromBackEnd() {
        return favoriteSetFromBackEnd;
    }
}
