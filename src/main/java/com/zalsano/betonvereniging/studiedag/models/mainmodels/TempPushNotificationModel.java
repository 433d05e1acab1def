package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Remembers a received push by the SHA-1 of its title, message and id, so the same push arriving
 * twice is stored and shown once.
 */
@DatabaseTable(tableName = TempPushNotificationModel.TABLE_NAME)
public class TempPushNotificationModel extends ManyToManyRelation {

    public static final String TABLE_NAME = "TempPushNotifications";
    public static final String SHA1_COLUMN = "push_sha1";

    @DatabaseField(columnName = SHA1_COLUMN)
    private String sha1;

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
