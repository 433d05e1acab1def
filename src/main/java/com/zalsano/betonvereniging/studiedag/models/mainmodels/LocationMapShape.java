package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The clickable area of one location on a floor map, as an HTML image map area gives it: a shape
 * ("rect", "circle" or "poly") and its comma separated coordinates in map image pixels. A floor's
 * shapes are deleted and read again from its map page whenever the floor changes.
 */
@DatabaseTable(tableName = LocationMapShape.TABLE_NAME)
public class LocationMapShape extends ManyToManyRelation {

    public static final String TABLE_NAME = "LocationShapes";
    public static final String FLOOR_COLUMN = "floor";
    public static final String LOCATION_ID_COLUMN = "locationId";
    public static final String SHAPE_COLUMN = "shape";
    public static final String COORDS_COLUMN = "coords";

    @DatabaseField(columnName = FLOOR_COLUMN)
    private int floor;

    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    private int locationId;

    @DatabaseField(columnName = SHAPE_COLUMN)
    private String shape;

    @DatabaseField(columnName = COORDS_COLUMN)
    private String coords;

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getCoords() {
        return coords;
    }

    public void setCoords(String coords) {
        this.coords = coords;
    }
}
