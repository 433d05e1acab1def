package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDoubleCompIdDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A match of suggest and swipe: the other user liked the current user (this_user) back. The pair
 * of user ids is the row's id ("this_other"); is_new stays set until the match has been seen.
 */
@DatabaseTable(tableName = MMUserMatchesModel.TABLE_NAME)
public class MMUserMatchesModel extends BaseDoubleCompIdDBModel {

    public static final String TABLE_NAME = "MMUserMatches";
    public static final String THIS_USER_COLUMN = "this_user";
    public static final String OTHER_USER_COLUMN = "other_user";
    public static final String IS_NEW_COLUMN = "is_new";

    @DatabaseField(columnName = THIS_USER_COLUMN)
    private int thisUser;

    @DatabaseField(columnName = OTHER_USER_COLUMN)
    private int otherUser;

    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    /**
     * ORMLite needs a no-argument constructor to build rows from query results.
     */
    public MMUserMatchesModel() {
    }

    public MMUserMatchesModel(int thisUser, int otherUser, boolean isNew) {
        this.thisUser = thisUser;
        this.otherUser = otherUser;
        this.isNew = isNew;
    }

    @Override
    protected int getIdPart1() {
        return thisUser;
    }

    @Override
    protected int getIdPart2() {
        return otherUser;
    }

    public boolean isNew() {
        return isNew;
    }
}
