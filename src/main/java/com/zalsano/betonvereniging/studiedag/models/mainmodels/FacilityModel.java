/*
 * Maps a row of the Facilities table through ORMLite. Category and location are stored as bare
 * ids, order and url as plain columns, and the title and two descriptions come from
 * FacilityLocalization rows. Every localized getter calls checkCurrentLocalization before reading
 * currentLocalization and returns "" when none is set, and isVisible depends on getTitle.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.FacilityLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A facility of the venue (cloakroom, toilets, ...), listed by category and shown on the floor
 * map at its location.
 */
@DatabaseTable(tableName = FacilityModel.TABLE_NAME)
public class FacilityModel extends BaseLocalizableModel<FacilityLocalization> {

    public static final String TABLE_NAME = "Facilities";
    public static final String CATEGORY_COLUMN = "category";
    public static final String LOCATION_COLUMN = "location";
    /**
     * The field is named order but the column is sequence, so queries and sorts must use
     * ORDER_COLUMN rather than the field name.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String URL_COLUMN = "url";

    /**
     * ORMLite fills this with the FacilityLocalization rows that point at this facility when the
     * object is read through a DAO; it is null on an object made with new.
     */
    @ForeignCollectionField
    private ForeignCollection<FacilityLocalization> localizationFields;

    /**
     * The id of the facility's category in the categories table.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN)
    private int category;

    /**
     * The id of the facility's location in the Locations table.
     */
    @DatabaseField(columnName = LOCATION_COLUMN)
    private int location;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @Override
    public ForeignCollection<FacilityLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // A localization with a null title hides the facility just as a missing localization does,
        // because TextUtils.isEmpty treats null like "".
        return !TextUtils.isEmpty(getTitle());
    }

    public int getCategory() {
        return category;
    }

    public int getLocation() {
        return location;
    }

    public int getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }
}
