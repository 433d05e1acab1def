/*
 * Holds the localized title of one ContentListModel in one language, stored in the
 * ContentListLocalization table and linked to its list through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link ContentListModel}.
 */
@DatabaseTable(tableName = ContentListLocalization.TABLE_NAME)
public class ContentListLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "ContentListLocalization";
  /**
   * This table's title column is named localized_title. Queries that filter or sort on the title
   * must use this constant, because the column name differs from the field name.
   */
  public static final String TITLE_COLUMN = "localized_title";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private ContentListModel owner;

  /**
   * Creates a ContentListModel holding only the id when no owner is set yet; otherwise it updates
   * the id of the existing owner.
   */
  @Override
  public void setOwnerId(int id) {
    if (owner == null) {
      owner = new ContentListModel();
    }
    owner.setId(id);
  }

  public String getTitle() {
    return title;
  }
}
