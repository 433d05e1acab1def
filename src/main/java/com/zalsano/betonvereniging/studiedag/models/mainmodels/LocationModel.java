package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.LocationLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place on a floor (a room, a booth). A fictive location has no place on the map. Locations
 * used for meetings are offered when the user plans a meeting.
 */
@DatabaseTable(tableName = LocationModel.TABLE_NAME)
public class LocationModel extends BaseLocalizableModel<LocationLocalization> {

    public static final String TABLE_NAME = "Locations";
    public static final String FLOOR_COLUMN = "floor";
    public static final String CODE_COLUMN = "code";
    public static final String ORDER_COLUMN = "locations_order";
    public static final String FICTIVE_COLUMN = "fictive";
    public static final String USED_FOR_MEETINGS_COLUMN = "usedForMeetings";

    @ForeignCollectionField
    private ForeignCollection<LocationLocalization> localizationFields;

    /**
     * Only the floor's id is read with the location.
     */
    @DatabaseField(columnName = FLOOR_COLUMN, foreign = true, foreignColumnName = "_id")
    private FloorModel floor;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = FICTIVE_COLUMN)
    private boolean fictive;

    @DatabaseField(columnName = USED_FOR_MEETINGS_COLUMN)
    private boolean usedForMeetings;

    /**
     * A title set directly, for locations built from a query row rather than read through the
     * DAO (the columns of the day schedule); not stored.
     */
    private String utilityTitle;

    @Override
    public ForeignCollection<LocationLocalization> getLocalizationFields() {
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

    public FloorModel getFloor() {
        return floor;
    }

    public String getCode() {
        return code;
    }

    public int getOrder() {
        return order;
    }

    public boolean isFictive() {
        return fictive;
    }

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public boolean isUsedForMeetings() {
        return usedForMeetings;
    }

    public String getUtilityTitle() {
        return utilityTitle;
    }

    public void setUtilityTitle(String utilityTitle) {
        this.utilityTitle = utilityTitle;
    }
}
