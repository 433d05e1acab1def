/*
 * Holds the localized title and two lengths of description for one ExhibitorModel in one language,
 * stored in the ExhibitorLocalization table. The row is linked to its exhibitor through the owner
 * column, and each text field has its own getter and setter.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and descriptions for an {@link ExhibitorModel}.
 */
@DatabaseTable(tableName = ExhibitorLocalization.TABLE_NAME)
public class ExhibitorLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "ExhibitorLocalization";
  /**
   * In this table the title column is plainly named title rather than carrying a localized prefix,
   * so code that builds queries must use TITLE_COLUMN instead of assuming a name pattern.
   */
  public static final String TITLE_COLUMN = "title";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedExhibitorBriefDescription";
  public static final String FULL_DESCRIPTION_COLUMN = "localizedExhibitorFullDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  /**
   * The brief and full descriptions are independent columns. Setting one never fills or changes
   * the other.
   */
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private ExhibitorModel ownerId;

  /**
   * Creates an ExhibitorModel placeholder with only its id set the first time, then reuses it.
   * Because BaseDBModel.equals compares only the class and _id, the placeholder equals a loaded
   * ExhibitorModel with the same id.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerId == null) {
      this.ownerId = new ExhibitorModel();
    }
    this.ownerId.setId(id);
  }

  public String getBriefDescription() {
    return briefDescription;
  }

  public void setBriefDescription(String briefDescription) {
    this.briefDescription = briefDescription;
  }

  public String getFullDescription() {
    return fullDescription;
  }

  public void setFullDescription(String fullDescription) {
    this.fullDescription = fullDescription;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
