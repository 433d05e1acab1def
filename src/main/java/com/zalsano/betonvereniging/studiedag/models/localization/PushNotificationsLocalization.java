package com.zalsano.betonvereniging.studiedag.models.localization;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PushNotificationModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity model holding the localized title and message of a {@link PushNotificationModel}.
 */
@DatabaseTable(tableName = PushNotificationsLocalization.TABLE_NAME)
public class PushNotificationsLocalization extends BaseLocalization {

  /**
   * The notification's own title and message columns are "title" and "message"; these prefixed
   * names keep the joined columns apart.
   */
  public static final String TABLE_NAME = "PushNotificationsLocalization";
  public static final String TITLE_COLUMN = "localizedTitle";
  public static final String MESSAGE_COLUMN = "localizedMessage";

  //localized
  @DatabaseField(columnName = TITLE_COLUMN)
  private String title;
  @DatabaseField(columnName = MESSAGE_COLUMN)
  private String message;

  //reference
  @DatabaseField(columnName = "owner", foreign = true, foreignColumnName = BaseDBModel.ID_COLUMN)
  private PushNotificationModel ownerId;

  @Override
  public void setOwnerId(int id) {
    // A placeholder PushNotificationModel with only the id set supplies the "owner" foreign key;
    // later calls reuse it.
    if (this.ownerId == null) {
      this.ownerId = new PushNotificationModel();
    }
    this.ownerId.setId(id);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
