/*
 * Maps the ActionNearBy link table. Each row pairs an action, given by its id and numeric type,
 * with an item id, and all three are stored as plain int columns rather than foreign objects.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ActionNearBy.TABLE_NAME)
public class ActionNearBy extends ManyToManyRelation {

    public static final String TABLE_NAME = "ActionNearBy";

    public static final String ACTION_ID_COLUMN = "actionId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ITEM_ID_COLUMN = "itemId";

    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

}
