/*
 * Holds the localized title and description of one AuctionModel in one language, stored as a row
 * of the AuctionLocalization table. The row is linked back to its auction through the owner
 * column, which setOwnerId fills.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AuctionModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized text fields for an {@link AuctionModel}.
 */
@DatabaseTable(tableName = AuctionLocalization.TABLE_NAME)
public class AuctionLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "AuctionLocalization";
  /**
   * Every localized text field maps to its own named column. Changing one of these constants
   * changes which column ORMLite reads and writes, so tables that already exist would no longer
   * line up with the field.
   */
  public static final String TITLE_COLUMN = "localizedAuctionTitle";
  public static final String DESCRIPTION_COLUMN = "localizedAuctionDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private AuctionModel ownerId;


  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * On the first call this creates an empty AuctionModel that carries only the id. Later calls
   * change that id in place. ORMLite writes only the foreign object's _id into the owner column,
   * so setOwnerId(7) links this row to auction 7 without loading that auction.
   */
  @Override
  public void setOwnerId(int ownerId) {
    if (this.ownerId == null) {
      this.ownerId = new AuctionModel();
    }
    this.ownerId.setId(ownerId);
  }
}
