package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model for localized fields of a {@link MMUserModel}: since there are no localized fields,
 * this model only has references.
 */
@DatabaseTable(tableName = MMUserLocalization.TABLE_NAME)
public class MMUserLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "MMUserLocalization";

  /**
   * The only field declared here: a foreign key to the owning MMUserModel.
   */
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private MMUserModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder MMUserModel with just the id supplies this key; repeated calls reuse it.
    if (this.ownerId == null) {
      this.ownerId = new MMUserModel();
    }
    this.ownerId.setId(id);
  }

}
