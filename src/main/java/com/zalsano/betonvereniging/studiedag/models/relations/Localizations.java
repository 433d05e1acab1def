package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Shared localization table for the modules without one of their own (teams, my content, rating
 * categories, interactions, ...): one row per item, action type and language. The table has no
 * _id column, so the queries that join it can name their item's _id unqualified.
 */
@DatabaseTable(tableName = Localizations.TABLE_NAME)
public class Localizations extends ManyToManyRelation {

    public static final String TABLE_NAME = "Localizations";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String LANGUAGE_COLUMN = "language";
    public static final String TITLE_COLUMN = "title";
    public static final String DESCRIPTION_COLUMN = "description";

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = LANGUAGE_COLUMN)
    private String language;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
