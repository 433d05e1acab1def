package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A message posted on an event's timeline by a networking user (user_id), optionally about an
 * item (content_type is its action type, content_data its id). postedAt is in milliseconds. The
 * timeline queries join MMUsers and read these columns unqualified, so MMUsers must not have
 * columns of these names.
 */
@DatabaseTable(tableName = TimeLineMessageModel.TABLE_NAME)
public class TimeLineMessageModel extends BaseDBModel {

    public static final String TABLE_NAME = "TimeLineMessages";
    public static final String CONTENT_DATA_COLUMN = "content_data";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String MESSAGE_COLUMN = "message";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String CHEERS_COUNT_COLUMN = "cheers_count";
    public static final String REACTIONS_COLUMN = "reactions";
    /**
     * Whether the current user cheered (liked) the message.
     */
    public static final String CHEERS_COLUMN = "cheers";
    public static final String POSTED_AT_COLUMN = "postedAt";
    /**
     * Whether the current user flagged the message as inappropriate.
     */
    public static final String FLAGGED_COLUMN = "is_flaged";

    @DatabaseField(columnName = CONTENT_DATA_COLUMN)
    private String contentData;

    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private int contentType;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = CHEERS_COUNT_COLUMN)
    private int cheersCount;

    @DatabaseField(columnName = REACTIONS_COLUMN)
    private int reactions;

    @DatabaseField(columnName = CHEERS_COLUMN)
    private boolean cheers;

    @DatabaseField(columnName = POSTED_AT_COLUMN)
    private long postedAt;

    @DatabaseField(columnName = FLAGGED_COLUMN)
    private boolean flagged;

    public int getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public int getEventId() {
        return eventId;
    }

    public boolean isCheers() {
        return cheers;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
