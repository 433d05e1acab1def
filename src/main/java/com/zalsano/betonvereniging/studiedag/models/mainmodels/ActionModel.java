/*
 * Maps one row of the BeaconActions table through ORMLite annotations. Each row holds a title,
 * message and link, a kind given as an ActionType, a repeat interval with repeat and save flags,
 * and ids pointing at a content page or a module item. ActionType pairs each kind with an int code
 * and can turn a code back into its constant.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BeaconActions")
public class ActionModel extends BaseDBModel {
    public static final String TABLE_NAME = "BeaconActions";

    public static final String ACTION_TITLE_COLUMN = "title";
    public static final String ACTION_MESSAGE_COLUMN = "message";
    public static final String ACTION_TYPE_COLUMN = "type";
    public static final String ACTION_PERIOD_COLUMN = "repeat_interval";
    public static final String ACTION_LINK_COLUMN = "link";
    public static final String ACTION_SAVE_TO_DB = "save_to_db";
    public static final String ACTION_REPEATABLE = "repeatable";

    public static final String ACTION_CONTENT_PAGE_ID = "contentPageId";
    public static final String MODULE_ACTION_TYPE_COLUMN = "moduleActionType";
    public static final String MODULE_ITEM_ID_COLUMN = "moduleItemId";

    @DatabaseField(columnName = MODULE_ACTION_TYPE_COLUMN)
    private int moduleActionType;

    @DatabaseField(columnName = MODULE_ITEM_ID_COLUMN)
    private String moduleItemId;

    @DatabaseField(columnName = ACTION_CONTENT_PAGE_ID)
    private int contentPageId;

    @DatabaseField(columnName = ACTION_TITLE_COLUMN)
    private String actionTitle;

    @DatabaseField(columnName = ACTION_MESSAGE_COLUMN)
    private String actionMessage;

    /**
     * ORMLite's default enum persistence stores the constant's name in this column, not the int
     * code returned by ActionType.get().
     */
    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private ActionType actionType;

    @DatabaseField(columnName = ACTION_PERIOD_COLUMN)
    private int repeatInterval;

    @DatabaseField(columnName = ACTION_LINK_COLUMN)
    private String link;

    @DatabaseField(columnName = ACTION_SAVE_TO_DB)
    private boolean needSaveToDb;

    @DatabaseField(columnName = ACTION_REPEATABLE)
    private boolean repeatable;

    public enum ActionType {
        ACTION_NOTIFICATION(1),
        ACTION_LOAD_URL(2),
        ACTION_PLAY_AUDIO(3),
        ACTION_PLAY_VIDEO(4),
        ACTION_SHOW_IMAGE(5),
        ACTION_SHOW_CONTENT_PAGE(6),
        ACTION_OPEN_MODULE_ITEM(7),
        ACTION_NEAR_ME(8);



        private int value;

        ActionType(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * Reverse lookup by a linear scan over values(). For example, get(7) yields
         * ACTION_OPEN_MODULE_ITEM, while a code outside 1 to 8, such as 0, yields null, so callers
         * must check for null.
         */
        public static ActionType get(int intRepresentation) {
            for (ActionType actionType : values()) {
                if (actionType.get() == intRepresentation) {
                    return actionType;
                }
            }
            return null;
        }
    }
}
