package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a tag to an item of a given action type, as plain ints with no foreign-key mapping; ord
 * holds the tag's position among the item's tags.
 */
@DatabaseTable(tableName = TagsRelations.TABLE_NAME)
public class TagsRelations extends ManyToManyRelation {

    public static final String TABLE_NAME = "TagsRelations";
    public static final String TAG_ID_COLUMN = "tagId";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ORDER_COLUMN = "ord";

    @DatabaseField(columnName = TAG_ID_COLUMN)
    private int tagId;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public int getItemId() {
        return itemId;
    }

}
