package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and descriptions for a {@link FacilityModel}.
 */
@DatabaseTable(tableName = FacilityLocalization.TABLE_NAME)
public class FacilityLocalization extends BaseLocalization {

  /**
   * Stored names; the facility queries search the title and the full description by these.
   */
  public static final String TABLE_NAME = "FacilityLocalization";
  public static final String TITLE_COLUMN = "localizedFacilityTitle";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedFacilityBriefDescr";
  public static final String FULL_DESCRIPTION_COLUMN = "localizedFacilityFullDescr";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private FacilityModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder FacilityModel with only the id set supplies the "owner" foreign key; later
    // calls reuse it.
    if (this.ownerId == null) {
      this.ownerId = new FacilityModel();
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
