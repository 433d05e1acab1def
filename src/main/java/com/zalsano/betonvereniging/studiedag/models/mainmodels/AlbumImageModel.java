/*
 * Links one image to one album in the AlbumsImages table and carries a sequence number, and
 * compareTo sorts these links by that number so an album's images come out in order.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AlbumsImages")
public class AlbumImageModel extends BaseDBModel implements Comparable<AlbumImageModel> {
    public static final String TABLE_NAME = "AlbumsImages";
    public static final String IMAGE_COLUMN = "image";
    public static final String ALBUM_COLUMN = "album";
    public static final String ORDER_COLUMN = "sequence";

    @DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = "_id")
    private AlbumModel album;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * With foreignAutoCreate, ORMLite creates the referenced ImageModel row when this link is
     * created and the image has no id yet.
     */
    @DatabaseField(columnName = IMAGE_COLUMN, foreign = true, foreignColumnName = "_id", defaultValue = "-1", foreignAutoCreate = true)
    public ImageModel image;

    public AlbumModel getAlbum() {
        return album;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ImageModel getImage() {
        return image;
    }

    @Override
    public int compareTo(AlbumImageModel another) {
        int o = this.getOrder();
        int io = another.getOrder();

        // Compares explicitly rather than returning o - io, which could overflow for extreme
        // values. For example, orders 2 and 5 give -1, and equal orders give 0.
        return o < io ? -1 : o == io ? 0 : 1;
    }
}
