package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The module a content list entry or a news item belongs to, known by its action type (for
 * example 51 for the hamburger menu, 67 for the tutorial). The queries join it as "SM" or by its
 * table name and read actionType unqualified, so no table joined with it may have that column;
 * it has no image column either, for the same reason.
 */
@DatabaseTable(tableName = SubmoduleModel.TABLE_NAME)
public class SubmoduleModel extends BaseDBModel {

    public static final String TABLE_NAME = "Submodule";
    public static final String ACTION_TYPE_COLUMN = "actionType";

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
