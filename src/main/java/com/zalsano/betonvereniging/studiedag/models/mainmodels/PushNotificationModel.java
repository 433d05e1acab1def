package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A notification of the notifications list: a push received or fetched from the server. Its
 * title and message are its own, or localized (PushNotificationsLocalization). A notification
 * can open an item (content_type is the module's action type, content_data the item) or, for a
 * data notification, show what data holds as its type (an ActionModel.ActionType value) says.
 * eventId is 0 for notifications of the app itself.
 */
@DatabaseTable(tableName = PushNotificationModel.TABLE_NAME)
public class PushNotificationModel extends BaseDBModel {

    public static final String TABLE_NAME = "PushNotification";
    public static final String TITLE_COLUMN = "title";
    public static final String MESSAGE_COLUMN = "message";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String TIMESTAMP_COLUMN = "push_timestamp";
    public static final String CONTENT_DATA_COLUMN = "content_data";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String TYPE_COLUMN = "type";
    public static final String DATA_COLUMN = "data";
    public static final String IS_FOR_USER_COLUMN = "is_for_user";
    public static final String IS_NEW_COLUMN = "is_new";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = MESSAGE_COLUMN)
    private String message;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * When the notification was sent or received, in milliseconds; the list shows the newest
     * first.
     */
    @DatabaseField(columnName = TIMESTAMP_COLUMN)
    private long timeStamp;

    @DatabaseField(columnName = CONTENT_DATA_COLUMN)
    private String contentData;

    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private int contentActionType;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = DATA_COLUMN)
    private String data;

    /**
     * Set on notifications fetched for the logged in user; they go when the user logs out.
     */
    @DatabaseField(columnName = IS_FOR_USER_COLUMN)
    private boolean isForUser;

    /**
     * True until the notification has been seen; counts for the unread badge.
     */
    @DatabaseField(columnName = IS_NEW_COLUMN)
    private boolean isNew;

    /**
     * The "metadata" of a received push, read while the push is handled; not stored.
     */
    private String metadata;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setContentData(String contentData) {
        this.contentData = contentData;
    }

    public void setContentActionType(int contentActionType) {
        this.contentActionType = contentActionType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
