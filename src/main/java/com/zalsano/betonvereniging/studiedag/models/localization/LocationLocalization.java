/*
 * Holds the localized title of one LocationModel in one language, stored in the
 * LocationLocalization table and joined to its location through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LocationLocalization.TABLE_NAME)
public class LocationLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "LocationLocalization";
  public static final String TITLE_COLUMN = "localizedLocationTitle";

  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private LocationModel ownerId;

  /**
   * Reuses any existing LocationModel owner and changes its id; otherwise it creates one. The
   * result equals a loaded LocationModel with the same id through BaseDBModel.equals.
   */
  @Override
  public void setOwnerId(int id) {
    if (ownerId == null) {
      ownerId = new LocationModel();
    }
    ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }

}
