/*
 * Maps one row of the UserContent table through ORMLite, linking a user id and an album id to a
 * url string. The column-name constants are public so query code can name the same columns that
 * the annotations map.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserContentModel.TABLE_NAME)
public class UserContentModel extends BaseDBModel {

    public static final String TABLE_NAME = "UserContent";
    public static final String USER_ID_COLUMN = "user_id";
    public static final String ALBUM_ID_COLUMN = "album_id";
    public static final String URL_COLUMN = "url";

    @DatabaseField(columnName = USER_ID_COLUMN)
    private int userId;

    @DatabaseField(columnName = ALBUM_ID_COLUMN)
    private int albumId;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    /**
     * In this class the user id has a getter but no setter, so its value comes from a row that
     * ORMLite loads.
     */
    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
