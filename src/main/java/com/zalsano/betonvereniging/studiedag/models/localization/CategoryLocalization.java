/*
 * Holds the localized title of one CategoryModel in one language, stored in the
 * CategoryLocalization table. The class has a getter for the title but no setter, so the title
 * arrives when ORMLite reads the row.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.CategoryModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link CategoryModel}.
 */
@DatabaseTable(tableName = CategoryLocalization.TABLE_NAME)
public class CategoryLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "CategoryLocalization";
  public static final String TITLE_COLUMN = "localizedCategoryTitle";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private CategoryModel owner;

  /**
   * A second call reuses the same CategoryModel object and overwrites its id. Any other code that
   * holds a reference to that object therefore sees the new id as well.
   */
  @Override
  public void setOwnerId(int ownerId) {
    if (owner == null) {
      owner = new CategoryModel();
    }
    owner.setId(ownerId);
  }

  public String getTitle() {
    return title;
  }
}
