/*
 * Holds the localized title of one FloorModel in one language, stored in the FloorLocalization
 * table and tied to its floor through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FloorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link FloorModel}.
 */
@DatabaseTable(tableName = FloorLocalization.TABLE_NAME)
public class FloorLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "FloorLocalization";
  public static final String TITLE_COLUMN = "localizedFloorTitle";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private FloorModel ownerId;

  /**
   * A FloorModel that holds only the id is enough here, because ORMLite stores just that id in the
   * owner column. A later call overwrites the id on the same object.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerId == null) {
      this.ownerId = new FloorModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }
}
