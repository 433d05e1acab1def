/*
 * Holds one localized label text of a LabelsModel in one language, stored in the
 * LabelsModelLocalization table and linked back through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A class describing the localized texts of the {@link LabelsModel}.
 */
@DatabaseTable(tableName = LabelsModelLocalization.TABLE_NAME)
public class LabelsModelLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "LabelsModelLocalization";
  public static final String TEXT_COLUMN = "localizedLabel";

  /**
   * Holds the label text itself; getText is its only accessor.
   */
  @DatabaseField(columnName = TEXT_COLUMN)
  private String text;
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private LabelsModel owner;

  /**
   * Creates a LabelsModel holding only the id when there is no owner yet, then sets or updates
   * that id. The owner column stores just this id.
   */
  @Override
  public void setOwnerId(int ownerId) {
    if (owner == null) {
      owner = new LabelsModel();
    }
    owner.setId(ownerId);
  }

  public String getText() {
    return text;
  }
}
