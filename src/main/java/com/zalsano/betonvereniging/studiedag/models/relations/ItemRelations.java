/*
 * Maps the ItemRelations link table, which joins a left item to a right item. Each side is given
 * by an item id and a numeric action type, and a separate int order sorts the links.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ItemRelations.TABLE_NAME)
public class ItemRelations extends ManyToManyRelation {

    public static final String TABLE_NAME = "ItemRelations";
    public static final String LEFT_ACTION_TYPE = "left_action_type";
    public static final String RIGHT_ACTION_TYPE = "right_action_type";
    public static final String RIGHT_ITEM_ID = "right_item_id";
    public static final String LEFT_ITEM_ID = "left_item_id";
    /**
     * The name ir_order keeps the bare SQL keyword ORDER out of the schema.
     */
    public static final String ORDER_COLUMN = "ir_order";

    @DatabaseField(columnName = LEFT_ACTION_TYPE)
    private int leftActionType;

    @DatabaseField(columnName = RIGHT_ACTION_TYPE)
    private int rightActionType;

    @DatabaseField(columnName = RIGHT_ITEM_ID)
    private int rightItemId;

    @DatabaseField(columnName = LEFT_ITEM_ID)
    private int leftItemId;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

}
