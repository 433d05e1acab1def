package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * How well another user suits the current user (this_user) for suggest and swipe, and what the
 * current user swiped. A swipe is committed once confirmed and then uploaded; the pair of user
 * ids is the row's id ("this_other").
 */
@DatabaseTable(tableName = MMUserRatingsModel.TABLE_NAME)
public class MMUserRatingsModel extends BaseDoubleCompIdDBModel {

    public static final String TABLE_NAME = "MMUserRatings";
    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String RATING_COLUMN = "rating";
    public static final String LIKE_STATUS_COLUMN = "like_status";
    public static final String COMMITTED_COLUMN = "committed";
    public static final String STATUS_UPLOADED_COLUMN = "status_uploaded";

    /**
     * What the current user swiped. Stored by constant name, which the suggestion queries compare
     * with; the api value is what the upload sends as "state".
     */
    public enum LikeDislikeStatus {
        NOT_RATED(0),
        LIKED(1),
        DISLIKED(2);

        private final int apiJsonValue;

        LikeDislikeStatus(int apiJsonValue) {
            this.apiJsonValue = apiJsonValue;
        }

        public int getApiJsonValue() {
            return apiJsonValue;
        }
    }

    /**
     * The orders getComparator can combine; BY_ORDER puts the best rated suggestion first.
     */
    public enum SortParameter {
        BY_ORDER
    }

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUser;

    /**
     * The rated user, read in full with the rating so the suggestion can show them.
     */
    @DatabaseField(columnName = OTHER_USER_COLUMN, foreign = true, foreignAutoRefresh = true,
                   foreignColumnName = "_id")
    private MMUserModel otherUserId;

    @DatabaseField(columnName = RATING_COLUMN)
    private int rating;

    @DatabaseField(columnName = LIKE_STATUS_COLUMN)
    private LikeDislikeStatus likeStatus = LikeDislikeStatus.NOT_RATED;

    @DatabaseField(columnName = COMMITTED_COLUMN)
    private boolean committed;

    @DatabaseField(columnName = STATUS_UPLOADED_COLUMN)
    private boolean statusUploaded;

    /**
     * ORMLite needs a no-argument constructor to build rows from query results.
     */
    public MMUserRatingsModel() {
    }

    /**
     * A not yet swiped rating of otherUser for thisUser.
     */
    public MMUserRatingsModel(int thisUser, int otherUser, int rating) {
        this.thisUser = thisUser;
        this.otherUserId = new MMUserModel();
        this.otherUserId.setId(otherUser);
        this.rating = rating;
    }

    /**
     * Builds a comparator for lists holding MMUserRatingsModels only: by rating, highest first,
     * then by the rated user's name.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                MMUserRatingsModel left = (MMUserRatingsModel) lhs;
                MMUserRatingsModel right = (MMUserRatingsModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            result = left.rating > right.rating ? -1 : left.rating == right.rating ? 0 : 1;
                            if (result == 0 && left.otherUserId != null && right.otherUserId != null) {
                                result = left.otherUserId.getCurrentName(false)
                                        .compareToIgnoreCase(right.otherUserId.getCurrentName(false));
                            }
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
    protected int getIdPart1() {
        return thisUser;
    }

    @Override
    protected int getIdPart2() {
        return otherUserId == null ? 0 : otherUserId.getId();
    }

    public MMUserModel getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(MMUserModel otherUserId) {
        this.otherUserId = otherUserId;
    }

    public int getRating() {
        return rating;
    }

    public LikeDislikeStatus getLikeStatus() {
        return likeStatus;
    }
}
