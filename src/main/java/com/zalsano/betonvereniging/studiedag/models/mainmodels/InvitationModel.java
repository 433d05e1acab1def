package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An invitation to a meeting that another networking user (the author) sent to the current user.
 * The meeting itself is a MeetingModel row, found by meetingId.
 */
@DatabaseTable(tableName = InvitationModel.TABLE_NAME)
public class InvitationModel extends BaseDBModel {

    public static final String TABLE_NAME = "Invitations";
    public static final String MEETING_ID_COLUMN = "meetingId";
    public static final String AUTHOR_ID_COLUMN = "authorId";
    public static final String STATE_COLUMN = "state";
    public static final String IS_NEW_COLUMN = "is_new";
    public static final String DESCRIPTION_COLUMN = "description";

    /**
     * The answer to an invitation. Stored by constant name: the invitation query compares the
     * column with 'UNKNOWN', and the adapters read it back with valueOf.
     */
    public enum State {
        UNKNOWN,
        ACCEPTED,
        DECLINED
    }

    @DatabaseField(columnName = MEETING_ID_COLUMN)
    private int meetingId;

    @DatabaseField(columnName = AUTHOR_ID_COLUMN)
    private int authorId;

    /**
     * Not answered until the server or the user says otherwise.
     */
    @DatabaseField(columnName = STATE_COLUMN)
    private State state = State.UNKNOWN;

    /**
     * True until the user has seen the invitation; counts for the unread badge.
     */
    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    public int getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
