package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding the localized texts of a {@link PollModel}: its question and the thank-you
 * texts shown after a vote.
 */
@DatabaseTable(tableName = PollLocalization.TABLE_NAME)
public class PollLocalization extends BaseLocalization {

  /**
   * The poll queries filter and sort on the plain "title" column.
   */
  public static final String TABLE_NAME = "PollLocalization";
  public static final String TITLE_COLUMN = "title";
  public static final String DESCRIPTION_COLUMN = "description";
  public static final String THANKS_TITLE_COLUMN = "thanksTitle";
  public static final String THANKS_DESCRIPTION_COLUMN = "thanksDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;
  @DatabaseField(columnName = THANKS_TITLE_COLUMN)
  private String thanksTitle;
  @DatabaseField(columnName = THANKS_DESCRIPTION_COLUMN)
  private String thanksDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private PollModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder PollModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new PollModel();
    }
    this.ownerId.setId(id);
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

  public String getThanksTitle() {
    return thanksTitle;
  }

  public void setThanksTitle(String thanksTitle) {
    this.thanksTitle = thanksTitle;
  }

  public String getThanksDescription() {
    return thanksDescription;
  }

  public void setThanksDescription(String thanksDescription) {
    this.thanksDescription = thanksDescription;
  }
}
