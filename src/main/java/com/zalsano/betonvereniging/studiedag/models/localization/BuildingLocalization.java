/*
 * Holds the localized title of one BuildingModel in one language, stored in the
 * BuildingLocalization table and joined to its building through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BuildingModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link BuildingModel}.
 */
@DatabaseTable(tableName = BuildingLocalization.TABLE_NAME)
public class BuildingLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "BuildingLocalization";
  public static final String TITLE_COLUMN = "localizedBuildingTitle";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private BuildingModel ownerId;

  /**
   * The placeholder BuildingModel holds nothing but the id. BaseDBModel.equals compares only the
   * class and _id, so this placeholder counts as equal to a fully loaded BuildingModel with the
   * same id.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerId == null) {
      this.ownerId = new BuildingModel();
    }
    this.ownerId.setId(id);
  }
}
