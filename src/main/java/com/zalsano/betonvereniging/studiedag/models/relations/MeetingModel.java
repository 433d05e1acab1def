/*
 * Maps one Meetings row through ORMLite, with plain getters and setters for the title, location
 * id, and start and end time. Both times use DATE_STRING, so ORMLite writes them as formatted date
 * strings rather than numbers.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The meeting an invitation is about: its title, place and time. Invitations point at it through
 * their meetingId column. Only this table holds startTime and endTime in the invitation queries,
 * which name them unqualified.
 */
@DatabaseTable(tableName = MeetingModel.TABLE_NAME)
public class MeetingModel extends BaseDBModel {

    public static final String TABLE_NAME = "Meetings";
    public static final String TITLE_COLUMN = "title";
    public static final String LOCATION_ID_COLUMN = "locationId";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * The field and its accessors spell it locationID while the column is locationId, so queries
     * must use LOCATION_ID_COLUMN.
     */
    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    private int locationID;

    /**
     * ORMLite's default DATE_STRING format puts the year first, so comparing these strings in SQL
     * orders meetings by time.
     */
    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLocationID() {
        return locationID;
    }

    public void setLocationID(int locationID) {
        this.locationID = locationID;
    }

    /**
     * Returns the stored Date itself, just as the setter keeps the one passed in, so changing that
     * Date changes this model.
     */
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
