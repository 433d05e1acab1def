/*
 * Maps one TimeLineMessageReactie row through ORMLite, each field bound to a public column-name
 * constant that its annotation reuses. Only the poster and the flagged state are readable here.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reaction to a timeline message (parent_message_id) by a networking user (user_id). postedAt
 * is in milliseconds.
 */
@DatabaseTable(tableName = TimeLineMessageReactionModel.TABLE_NAME)
public class TimeLineMessageReactionModel extends BaseDBModel {

    public static final String TABLE_NAME = "TimeLineMessageReactie";
    public static final String MESSAGE_COLUMN = "message";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String PARENT_MESSAGE_ID_COLUMN = "parent_message_id";
    public static final String POSTED_AT_COLUMN = "postedAt";
    /**
     * Whether the current user flagged the reaction as inappropriate.
     */
    public static final String FLAGGED_COLUMN = "is_flaged";

    /**
     * ORMLite sets message, parentMessageId and postedAt from their columns by reflection; this
     * class gives them no accessors.
     */
    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = PARENT_MESSAGE_ID_COLUMN)
    private int parentMessageId;

    @DatabaseField(columnName = POSTED_AT_COLUMN)
    private long postedAt;

    @DatabaseField(columnName = FLAGGED_COLUMN)
    private boolean flagged;

    public int getUserId() {
        return userId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Changes only this object; the stored row keeps its old value until the model is written back
     * through its DAO.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
