/*
 * Holds the localized title and description of one EventModel in one language, stored in the
 * EventLocalization table and linked to its event through the owner column.
 */
package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding localized title and description for a {@link EventModel}.
 */
@DatabaseTable(tableName = EventLocalization.TABLE_NAME)
public class EventLocalization extends BaseLocalization {

  public static final String TABLE_NAME = "EventLocalization";
  public static final String TITLE_COLUMN = "localizedPublicEventTitle";
  /**
   * The title and description live in separate columns, so either can be null on its own when a
   * row stores only one of them.
   */
  public static final String DESCRIPTION_COLUMN = "localizedEventDescription";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = DESCRIPTION_COLUMN)
  private String description;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private EventModel ownerID;


  /**
   * Lazily creates a bare EventModel as owner and sets its id. Calling it again with another id
   * repoints the same owner object instead of replacing it.
   */
  @Override
  public void setOwnerId(int id) {
    if (this.ownerID == null) {
      this.ownerID = new EventModel();
    }
    this.ownerID.setId(id);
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
