package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link TagModel}.
 */
@DatabaseTable(tableName = TagsLocalization.TABLE_NAME)
public class TagsLocalization extends BaseLocalization {

  /**
   * Stored names; the tag queries join this table on owner and sort on the title.
   */
  public static final String TABLE_NAME = "TagsLocalization";
  public static final String TITLE_COLUMN = "localizedTagsTitle";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private TagModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder TagModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new TagModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }
}
