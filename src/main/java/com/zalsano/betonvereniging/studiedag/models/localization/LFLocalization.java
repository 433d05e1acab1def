/*
 * Holds the localized title of one LFModel in one language, stored in the LFLocalization table and
 * linked to that LFModel through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LFLocalization.TABLE_NAME)
public class LFLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "LFLocalization";
  public static final String TITLE_COLUMN = "localizedLFTitle";

  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private LFModel ownerId;

  /**
   * The parameter has the same name as the field, so this method uses this.ownerId to reach the
   * field. Without that prefix, the check and assignment would act on the int parameter.
   */
  @Override
  public void setOwnerId(int ownerId) {
    if (this.ownerId == null) {
      this.ownerId = new LFModel();
    }
    this.ownerId.setId(ownerId);
  }

  public String getTitle() {
    return title;
  }
}
