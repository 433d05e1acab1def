/*
 * Maps a row of the NearBy table that links an action, given by id and numeric type, to an item
 * id. A boolean flag says whether the link is visible. The setters let code build a row field by
 * field before ORMLite saves it, and the getters read the item, type and visibility back.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NearByModel.TABLE_NAME)
public class NearByModel extends ManyToManyRelation {

    public static final String TABLE_NAME = "NearBy";

    public static final String ACTION_ID_COLUMN = "actionId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String IS_VISIBLE_COLUMN = "isVisible";

    @DatabaseField(columnName = ACTION_ID_COLUMN)
    private int actionId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = IS_VISIBLE_COLUMN)
    private boolean isVisible;

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    public NearByModel() {
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

}
