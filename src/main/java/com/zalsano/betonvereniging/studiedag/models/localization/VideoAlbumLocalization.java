package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoAlbumModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding a localized title for a {@link VideoAlbumModel}.
 */
@DatabaseTable(tableName = VideoAlbumLocalization.TABLE_NAME)
public class VideoAlbumLocalization extends BaseLocalization {

  /**
   * The table name has the plural "VideoAlbums", as the album queries and the diff update write it.
   */
  public static final String TABLE_NAME = "VideoAlbumsLocalization";
  public static final String TITLE_COLUMN = "title";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private VideoAlbumModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder VideoAlbumModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new VideoAlbumModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }
}
