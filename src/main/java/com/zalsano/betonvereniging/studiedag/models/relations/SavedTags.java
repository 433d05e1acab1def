/*
 * Maps the SavedTags table, where each row ties an event id to a tag id together with a numeric
 * action type. All three are plain int columns, and the class has no accessors.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SavedTags.TABLE_NAME)
public class SavedTags extends ManyToManyRelation {

    public static final String TABLE_NAME = "SavedTags";

    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String TAG_ID_COLUMN = "tagId";
    public static final String ACTION_TYPE_COLUMN = "actionType";

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = TAG_ID_COLUMN)
    private int tagId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

}
