package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UsersFilterModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chosen value of the networking users filter. The type is stored by its constant name, which
 * the filter queries compare with and read back through UsersFilterModel.Type.valueOf. Temporary
 * rows hold the choice being edited, the others the saved one.
 */
@DatabaseTable(tableName = SavedUsersFilter.TABLE_NAME)
public class SavedUsersFilter extends ManyToManyRelation {

    public static final String TABLE_NAME = "SavedUsersFilter";
    public static final String VALUE_COLUMN = "value";
    public static final String TYPE_COLUMN = "type";
    public static final String TEMP_COLUMN = "temp";

    @DatabaseField(columnName = VALUE_COLUMN)
    private String value;

    @DatabaseField(columnName = TYPE_COLUMN)
    private UsersFilterModel.Type type;

    @DatabaseField(columnName = TEMP_COLUMN)
    private boolean temp;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(UsersFilterModel.Type type) {
        this.type = type;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

}
