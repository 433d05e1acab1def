package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding the localized names and descriptions of a {@link SpeakerModel}.
 */
@DatabaseTable(tableName = SpeakerLocalization.TABLE_NAME)
public class SpeakerLocalization extends BaseLocalization {

  /**
   * The last name is stored in the "FullName" column: the lists sort and search on it as the
   * full name, with the first name and the insertion put before it.
   */
  public static final String TABLE_NAME = "SpeakerLocalization";
  public static final String FIRST_NAME_COLUMN = "localizedSpeakerFirstName";
  public static final String LAST_NAME_COLUMN = "localizedSpeakerFullName";
  public static final String BRIEF_DESCRIPTION_COLUMN = "localizedSpeakerBriefDescription";
  public static final String FULL_DESCRIPTION_COLUMN = "localizedSpeakerFullDescription";

  //localized
  @DatabaseField(columnName = FIRST_NAME_COLUMN)
  private String firstName;
  @DatabaseField(columnName = LAST_NAME_COLUMN)
  private String lastName;
  @DatabaseField(columnName = BRIEF_DESCRIPTION_COLUMN)
  private String briefDescription;
  @DatabaseField(columnName = FULL_DESCRIPTION_COLUMN)
  private String fullDescription;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private SpeakerModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder SpeakerModel with only the id set supplies the "owner" foreign key; later calls
    // reuse it.
    if (this.ownerId == null) {
      this.ownerId = new SpeakerModel();
    }
    this.ownerId.setId(id);
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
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
