/*
 * Holds the localized title and description of one GlobalEventModel in one language, stored in the
 * GlobalEventLocalization table and linked to its event through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.GlobalEventModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and description for a {@link GlobalEventModel}.
 */
@DatabaseTable(tableName = GlobalEventLocalization.TABLE_NAME)
public class GlobalEventLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "GlobalEventLocalization";
  public static final String TITLE_COLUMN = "localizedGlobalEventTitle";
  /**
   * Each text gets its own column, named after the GlobalEvent table so that it differs from
   * EventLocalization's column names.
   */
  public static final String DESCRIPTION_COLUMN = "localizedGlobalEventDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private GlobalEventModel ownerID;

  /**
   * On the first call this builds a GlobalEventModel placeholder and then sets its id; later calls
   * only change that id. For example, setOwnerId(3) links this row to the GlobalEventModel whose
   * _id is 3.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerID == null) {
      this.ownerID = new GlobalEventModel();
    }
    this.ownerID.setId(id);
  }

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

}
