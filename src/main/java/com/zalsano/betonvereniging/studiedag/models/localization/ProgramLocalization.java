package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and descriptions for a {@link ProgramModel}.
 */
@DatabaseTable(tableName = ProgramLocalization.TABLE_NAME)
public class ProgramLocalization extends BaseLocalization {

  /**
   * Stored names; the program queries filter, search and sort on the title and the full description.
   */
  public static final String TABLE_NAME = "ProgramLocalization";
  public static final String TITLE_COLUMN = "localizedProgramsTitle";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedProgramsBriefDescription";
  public static final String FULL_DESCRIPTION_COLUMN = "localizedProgramsFullDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private ProgramModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder ProgramModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new ProgramModel();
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
