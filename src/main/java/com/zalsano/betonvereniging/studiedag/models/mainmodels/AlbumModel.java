/*
 * ORMLite mapping for one album row: a title, the event it belongs to, a sequence number and a
 * cover ImageModel joined on its _id.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Albums")
public class AlbumModel extends BaseDBModel {
    public static final String TABLE_NAME = "Albums";
    public static final String TITLE_COLUMN = "title";
    public static final String IMAGE_COLUMN = "image";
    public static final String ORDER_COLUMN = "sequence";
    public static final String EVENT_ID_COLUMN = "eventId";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * With foreignAutoCreate, ORMLite inserts the ImageModel first when an album is created with
     * an image that lacks an id.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = "_id", defaultValue = "-1", foreignAutoCreate = true)
    public ImageModel image;

    public String getTitle() {
        return title;
    }
}
