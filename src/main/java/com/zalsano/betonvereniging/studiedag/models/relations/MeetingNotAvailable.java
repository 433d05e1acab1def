package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A period in which a networking user can't be invited to a meeting. A user may have several
 * rows; the times are stored as SQL date strings, so they sort in time order.
 */
@DatabaseTable(tableName = MeetingNotAvailable.TABLE_NAME)
public class MeetingNotAvailable extends ManyToManyRelation {

    public static final String TABLE_NAME = "MeetingNotAvailable";
    public static final String USER_ID_COLUMN = "userId";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

}
