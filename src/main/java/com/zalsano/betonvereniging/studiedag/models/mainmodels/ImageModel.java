package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image known to the app: its id names the downloaded file, url is the (scaled) link it was
 * downloaded from and originalUrl the full size one. Other tables point at it by id through their
 * image column.
 */
@DatabaseTable(tableName = ImageModel.TABLE_NAME)
public class ImageModel extends BaseDBModel {

    public static final String TABLE_NAME = "images";
    public static final String URL_COLUMN = "url";
    public static final String ORIGINAL_URL_COLUMN = "originalUrl";

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @DatabaseField(columnName = ORIGINAL_URL_COLUMN)
    private String originalUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }
}
