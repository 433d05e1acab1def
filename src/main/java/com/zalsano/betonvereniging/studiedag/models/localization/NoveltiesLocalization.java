package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and descriptions for a {@link NoveltiesModel}.
 */
@DatabaseTable(tableName = NoveltiesLocalization.TABLE_NAME)
public class NoveltiesLocalization extends BaseLocalization {

  /**
   * Plain column names, unlike most localization tables: the novelty queries search "title",
   * "briefDescription" and "fullDescription" unprefixed, so the Novelties table itself must not
   * use these names.
   */
  public static final String TABLE_NAME = "NoveltiesLocalization";
  public static final String TITLE_COLUMN = "title";
  public static final String BRIEF_DESCRIPTION_COLUMN = "briefDescription";
  public static final String FULL_DESCRIPTION_COLUMN = "fullDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private NoveltiesModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder NoveltiesModel with only the id set supplies the "owner" foreign key; later
    // calls reuse it.
    if (this.ownerId == null) {
      this.ownerId = new NoveltiesModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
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
}
