/*
 * Maps the TimeLineMessagesLikes table, where each row records that a user liked a timeline
 * message. Both the message and the user are held as foreign references. The setters accept ids
 * and wrap each in a new model object carrying only that id, and likes sort by the user's current
 * name without regard to case.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TimeLineMessagesLikes.TABLE_NAME)
public class TimeLineMessagesLikes extends ManyToManyRelation implements Comparable<TimeLineMessagesLikes> {

    public static final String TABLE_NAME = "TimeLineMessagesLikes";
    public static final String MESSAGE_COLUMN = "message";
    public static final String USER_COLUMN = "user";

    @DatabaseField(columnName = MESSAGE_COLUMN, foreign = true, foreignColumnName = "_id")
    private TimeLineMessageModel message;

    @DatabaseField(columnName = USER_COLUMN, foreign = true, foreignColumnName = "_id")
    private MMUserModel user;

    public TimeLineMessageModel getMessage() {
        return message;
    }

    public void setMessage(int message) {
        this.message = new TimeLineMessageModel();
        this.message.setId(message);
    }

    public MMUserModel getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = new MMUserModel();
        this.user.setId(user);
    }

    @Override
    public int compareTo(TimeLineMessagesLikes another) {
        // Compares getCurrentName(false) of both users without regard to case, so "anna" sorts
        // before "Bram". A like whose user field is null throws a NullPointerException here.
        return getUser().getCurrentName(false).compareToIgnoreCase(another.getUser().getCurrentName(false));
    }

}
