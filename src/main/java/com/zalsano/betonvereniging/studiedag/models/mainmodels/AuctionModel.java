/*
 * ORMLite model for an auction that links to an exhibitor and a facility and takes its text from a
 * collection of AuctionLocalization rows. The title and the description both go through the
 * inherited checkCurrentLocalization before reading currentLocalization, and visibility depends on
 * whether a title came out.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.AuctionLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Auctions")
public class AuctionModel extends BaseLocalizableModel<AuctionLocalization> {
    public static final String TABLE_NAME = "Auctions";
    public static final String EXHIBITOR_COLUMN = "exhibitor";
    public static final String FACILITY_COLUMN = "facility";

    /**
     * ORMLite fills this with the localization rows that point back at this auction, and the
     * getLocalizationFields override exposes it.
     */
    @ForeignCollectionField
    private ForeignCollection<AuctionLocalization> localizationFields;

    @DatabaseField(columnName = EXHIBITOR_COLUMN, foreign = true, foreignColumnName = "_id")
    private ExhibitorModel exhibitor;

    @DatabaseField(columnName = FACILITY_COLUMN, foreign = true, foreignColumnName = "_id")
    private FacilityModel facility;

    public ExhibitorModel getExhibitor() {
        return exhibitor;
    }

    public FacilityModel getFacility() {
        return facility;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();

        // Returns an empty string rather than null when no localization is current, so isVisible
        // then reports false.
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getDescription() {
        checkCurrentLocalization();

        return currentLocalization == null ? "" : currentLocalization.getDescription();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<AuctionLocalization> getLocalizationFields() {
        return localizationFields;
    }

}
