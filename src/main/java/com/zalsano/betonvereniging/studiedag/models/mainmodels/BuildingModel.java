/*
 * Plain ORMLite mapping of the Buildings table, with no accessors of its own: a title, short and
 * long descriptions, a coordinate pair, a map URL and a sort value.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Buildings")
public class BuildingModel extends BaseDBModel {
    public static final String TABLE_NAME = "Buildings";
    public static final String TITLE_COLUMN = "title";
    public static final String BRIEF_DESCRIPTION_COLUMN = "briefDescription";
    public static final String FULL_DESCRIPTION_COLUMN = "fullDescription";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String MAP_URL_COLUMN = "mapUrl";
    /**
     * Field names differ from column names here: briefInfo is stored as briefDescription and order
     * as buildings_order. SQL and query builders must therefore use these constants, not the field
     * names.
     */
    public static final String ORDER_COLUMN = "buildings_order";

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
    private String briefInfo;

    @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
    private String fullInfo;

    /**
     * Coordinates are held as long integers in both the field and the column.
     */
    @DatabaseField(columnName = LATITUDE_COLUMN)
    private long latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private long longitude;

    @DatabaseField(columnName = MAP_URL_COLUMN)
    private String mapUrl;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;
}
