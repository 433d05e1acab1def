package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollAnswerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding the localized answer text and its detailed description for a
 * {@link PollAnswerModel}.
 */
@DatabaseTable(tableName = PollAnswerLocalization.TABLE_NAME)
public class PollAnswerLocalization extends BaseLocalization {

  /**
   * The answer queries filter and sort on the plain "title" column.
   */
  public static final String TABLE_NAME = "PollAnswerLocalization";
  public static final String TITLE_COLUMN = "title";
  public static final String DESCRIPTION_COLUMN = "description";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private PollAnswerModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder PollAnswerModel with only the id set supplies the "owner" foreign key; later
    // calls reuse it.
    if (this.ownerId == null) {
      this.ownerId = new PollAnswerModel();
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
}
