package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding the localized title and description of one FAQ section (a row of the
 * "sections" table, which the FAQ queries read directly).
 */
@DatabaseTable(tableName = SectionLocalization.TABLE_NAME)
public class SectionLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "SectionLocalization";
  public static final String TITLE_COLUMN = "localizedSectionTitle";
  public static final String DESCRIPTION_COLUMN = "localizedSectionDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  //reference
  /**
   * The id of the owning section. Sections have no model class, so this is a plain id column.
   */
  @DatabaseField(columnName = "owner")
  private int ownerId;

  @Override
  public void setOwnerId(int ownerId) {
    this.ownerId = ownerId;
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
