package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.FloorLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A floor of a building. Its map image is downloaded to the floor's image file and the clickable
 * shapes of its locations are LocationMapShape rows; the overview floor shows the whole venue.
 */
@DatabaseTable(tableName = FloorModel.TABLE_NAME)
public class FloorModel extends BaseLocalizableModel<FloorLocalization> {

    public static final String TABLE_NAME = "Floors";
    public static final String BUILDING_COLUMN = "building";
    public static final String ORDER_COLUMN = "floors_order";
    public static final String CODE_COLUMN = "code";
    public static final String MAP_COLUMN = "map";
    public static final String OVERVIEW_COLUMN = "overview";
    public static final String MAP_SCALE_COLUMN = "map_scale";

    @ForeignCollectionField
    private ForeignCollection<FloorLocalization> localizationFields;

    /**
     * The id of the floor's building in the Buildings table.
     */
    @DatabaseField(columnName = BUILDING_COLUMN)
    private int building;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    /**
     * The link of the map page the floor image and shapes are read from.
     */
    @DatabaseField(columnName = MAP_COLUMN)
    private String map;

    @DatabaseField(columnName = OVERVIEW_COLUMN)
    private boolean overview;

    @DatabaseField(columnName = MAP_SCALE_COLUMN)
    private float mapScale;

    @Override
    public ForeignCollection<FloorLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public int getBuilding() {
        return building;
    }

    public int getOrder() {
        return order;
    }

    public String getCode() {
        return code;
    }

    public String getMap() {
        return map;
    }

    public boolean isOverview() {
        return overview;
    }

    public float getMapScale() {
        return mapScale;
    }
}
