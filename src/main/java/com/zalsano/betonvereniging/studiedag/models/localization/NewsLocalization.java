/*
 * Holds the localized title, a brief description and a full description of one NewsModel in one
 * language, stored in the NewsLocalization table. The row is linked to its news item through the
 * owner column, and every text field has its own getter and setter.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and description for a {@link NewsModel}.
 */
@DatabaseTable(tableName = NewsLocalization.TABLE_NAME)
public class NewsLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "NewsLocalization";
  public static final String TITLE_COLUMN = "localizedNewsTitle";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedNewsBriefDescription";
  /**
   * The three text fields map to three separate columns. Renaming any of these constants changes
   * which column ORMLite maps that field to.
   */
  public static final String FULL_DESCRIPTION_COLUMN = "localizedNewsFullDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private NewsModel ownerID;

  /**
   * On the first call this creates a NewsModel that carries only the id, and later calls change
   * that id in place. ORMLite writes just the owner's _id into the owner column, so setOwnerId(5)
   * links this row to news item 5 without loading it.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerID == null) {
      this.ownerID = new NewsModel();
    }
    this.ownerID.setId(id);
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
