/*
 * Maps one UsersAlbums row through ORMLite: an album title and the id of the user owning it. Both
 * are read and written through plain accessors, so a new album can be built with the setters
 * before it is stored.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An album of a user's gallery; its pictures are UserContentModel rows with its id as album_id.
 */
@DatabaseTable(tableName = UserAlbumModel.TABLE_NAME)
public class UserAlbumModel extends BaseDBModel {

    public static final String TABLE_NAME = "UsersAlbums";
    public static final String TITLE_COLUMN = "title";
    public static final String USER_ID_COLUMN = "user_id";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    /**
     * Stays 0 until setUserId runs or ORMLite loads the row.
     */
    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
