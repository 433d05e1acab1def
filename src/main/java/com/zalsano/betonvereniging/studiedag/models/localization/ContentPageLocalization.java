/*
 * Holds the localized title and page body of one ContentPageModel in one language, stored in the
 * ContentPageLocalization table. The row is tied to its page through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized text fields for a {@link ContentPageModel}.
 */
@DatabaseTable(tableName = ContentPageLocalization.TABLE_NAME)
public class ContentPageLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "ContentPageLocalization";
  public static final String TITLE_COLUMN = "localizedContentPageTitle";
  public static final String CONTENT_COLUMN = "localizedContentPageContent";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  /**
   * This column holds the page body. The field is named fullDescription, but it is read and
   * written through getContent and setContent.
   */
  @DatabaseField(columnName = CONTENT_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private ContentPageModel owner;


  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContent() {
    return fullDescription;
  }

  public void setContent(String fullDescription) {
    this.fullDescription = fullDescription;
  }

  /**
   * Only the owner's id matters to ORMLite, because the owner column stores the _id of the
   * ContentPageModel. Creating an empty model and setting its id is therefore enough to link the
   * row, for example to page 12, without loading that page.
   */
  @Override
  public void setOwnerId(int ownerId) {
    if (owner == null) {
      owner = new ContentPageModel();
    }
    owner.setId(ownerId);
  }
}
