package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.NoveltiesLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A novelty (a new product shown at the event). Novelties are visited in their order: the visited
 * ones, the next one to visit and the rest are told apart in the lists.
 */
@DatabaseTable(tableName = NoveltiesModel.TABLE_NAME)
public class NoveltiesModel extends BaseLocalizableModel<NoveltiesLocalization> {

    public static final String TABLE_NAME = "Novelties";
    public static final String LINK_COLUMN = "link";
    public static final String RANGE_COLUMN = "range";
    /**
     * Named n_sequence: the novelty queries select it next to the localization columns.
     */
    public static final String ORDER_COLUMN = "n_sequence";
    public static final String YOUTUBE_COLUMN = "youtube";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String VISITED_COLUMN = "visited";

    /**
     * The orders getComparator can combine; the first one that tells two items apart decides.
     */
    public enum SortParameter {
        BY_ORDER,
        BY_TITLE
    }

    @ForeignCollectionField
    private ForeignCollection<NoveltiesLocalization> localizationFields;

    /**
     * The link to the jury report.
     */
    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    /**
     * The id of the novelty's rating in the Ranges table, -1 for none.
     */
    @DatabaseField(columnName = RANGE_COLUMN)
    private int range;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = YOUTUBE_COLUMN)
    private String youtube;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @DatabaseField(columnName = VISITED_COLUMN)
    private boolean visited;

    /**
     * Builds a comparator for lists holding NoveltiesModels only, applying the given orders in
     * turn.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                NoveltiesModel left = (NoveltiesModel) lhs;
                NoveltiesModel right = (NoveltiesModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            result = left.order < right.order ? -1 : left.order == right.order ? 0 : 1;
                            break;
                        case BY_TITLE:
                            result = left.getTitle().compareToIgnoreCase(right.getTitle());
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

    @Override
    public ForeignCollection<NoveltiesLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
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

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public String getLink() {
        return link;
    }

    public int getRange() {
        return range;
    }

    public int getOrder() {
        return order;
    }

    public String getYoutube() {
        return youtube;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }
}
