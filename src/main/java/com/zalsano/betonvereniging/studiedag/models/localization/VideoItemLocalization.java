package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoItemModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link VideoItemModel}.
 */
@DatabaseTable(tableName = VideoItemLocalization.TABLE_NAME)
public class VideoItemLocalization extends BaseLocalization {

  /**
   * The table name has the plural "VideoItems", as the video queries and the diff update write it.
   */
  public static final String TABLE_NAME = "VideoItemsLocalization";
  public static final String TITLE_COLUMN = "title";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private VideoItemModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder VideoItemModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new VideoItemModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }
}
