/*
 * Maps one row of the Buckets table to a goal object for ORMLite, which fills and reads the
 * annotated fields directly. The getters and setters only expose those fields to the rest of the
 * app and do not check or convert values. Dates are kept as text, and counts and flags as
 * primitives. Nothing here ties the fields together: marking a goal completed does not set its
 * achieved date or its status, so callers must keep them consistent.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A goal of a user's bucket list. The status is the progress in percent; a completed goal has the
 * date it was achieved. Goals of a user who is not logged in are kept under their user token
 * with user id 0.
 */
@DatabaseTable(tableName = BucketModel.TABLE_NAME)
public class BucketModel extends BaseDBModel {

    /**
     * These values are the stored column names. Changing one renames the column ORMLite expects,
     * so rows of an existing database would no longer map to these fields.
     */
    public static final String TABLE_NAME = "Buckets";
    public static final String TITLE_COLUMN = "title";
    public static final String STATUS_COLUMN = "status";
    public static final String IS_COMPLETED_COLUMN = "isCompleted";
    public static final String IS_PRIVATE_COLUMN = "isPrivate";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String PRIORITY_COLUMN = "priority";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String USER_TOKEN_COLUMN = "userToken";
    public static final String IMAGE_ID_COLUMN = "imageId";
    public static final String IMAGE_URL_COLUMN = "imageUrl";
    public static final String DUE_DATE_COLUMN = "dueDate";
    public static final String ACHIEVED_DATE_COLUMN = "achievedDate";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * A plain int with no range check; a goal whose status was never set holds 0.
     */
    @DatabaseField(columnName = STATUS_COLUMN)
    private int status;

    @DatabaseField(columnName = IS_COMPLETED_COLUMN)
    private boolean isCompleted;

    @DatabaseField(columnName = IS_PRIVATE_COLUMN)
    private boolean isPrivate;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = PRIORITY_COLUMN)
    private int priority;

    /**
     * Primitive, so a goal created without a user id holds 0, the value the class comment gives to
     * goals of a user who is not logged in.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = USER_TOKEN_COLUMN)
    private String userToken;

    /**
     * Also a primitive, so it is 0 when no image id was set; the image URL is a separate column
     * and is not derived from this id.
     */
    @DatabaseField(columnName = IMAGE_ID_COLUMN)
    private int imageId;

    @DatabaseField(columnName = IMAGE_URL_COLUMN)
    private String imageUrl;

    /**
     * DATE_STRING makes ORMLite write the Date as formatted text and parse it back on read; a null
     * date stays null in the column.
     */
    @DatabaseField(columnName = DUE_DATE_COLUMN, dataType = DataType.DATE_STRING)
    private Date dueDate;

    @DatabaseField(columnName = ACHIEVED_DATE_COLUMN, dataType = DataType.DATE_STRING)
    private Date achievedDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * The setter is named setIsCompleted while the getter is isCompleted. By default ORMLite uses
     * the fields rather than these accessors, so the names do not affect what is stored.
     */
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getAchievedDate() {
        return achievedDate;
    }

    public void setAchievedDate(Date achievedDate) {
        this.achievedDate = achievedDate;
    }
}
