package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and descriptions for a {@link SponsorModel}.
 */
@DatabaseTable(tableName = SponsorLocalization.TABLE_NAME)
public class SponsorLocalization extends BaseLocalization {

  /**
   * Stored names; the sponsor queries filter, search and sort on all three.
   */
  public static final String TABLE_NAME = "SponsorLocalization";
  public static final String TITLE_COLUMN = "localizedSponsorTitle";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedSponsorBriefDescription";
  public static final String FULL_DESCRIPTION_COLUMN = "localizedSponsorFullDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private SponsorModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder SponsorModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new SponsorModel();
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
