/*
 * ORMLite model for one entry of a content list. Each row has an order, a ContentType code with
 * its content string, an optional submodule, and event and parent ids, while its title comes from
 * ContentListLocalization rows. COLUMN_NAMES_TO_SELECT names a fixed projection for queries over
 * this table.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentListLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Contentlist")
public class ContentListModel extends BaseLocalizableModel<ContentListLocalization> {
    public static final String TABLE_NAME = "Contentlist";
    /**
     * Two of the five names reuse constants declared below, so renaming CONTENT_TYPE_COLUMN or
     * CONTENT_COLUMN also changes this projection; the other three are literal strings.
     */
    public static final String[] COLUMN_NAMES_TO_SELECT =
            new String[] {"_id", "image",
                    "localized_title", ContentListModel.CONTENT_TYPE_COLUMN,
                    ContentListModel.CONTENT_COLUMN};

    public static final String ORDER_COLUMN = "_order";

    public static final String CONTENT_TYPE_COLUMN = "content_type";

    public static final String CONTENT_COLUMN = "content";

    public static final String SUBMODULE_COLUMN = "submoduleId";

    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String PARENT_ID_COLUMN = "parentId";

    /**
     * The codes skip 4. DiffUpdateTask writes these ints into the content_type column, and the
     * queries compare with them.
     */
    public enum ContentType {
        WEB_CONTAINER(1),
        CONTENT_PAGE(2),
        MODULE(3),
        SPECIAL(5),
        CATEGORY(6),
        DIVIDER(7);

        private int value;

        ContentType(int value) {
            this.value = value;
        }

        /**
         * ContentType has no reverse lookup, so code reading the stored int must compare it with
         * get(). For example, a stored 5 matches SPECIAL, and 4 matches no constant.
         */
        public int get() {
            return value;
        }
    }

    @ForeignCollectionField
    private ForeignCollection<ContentListLocalization> localization;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    // A ContentType code, as DiffUpdateTask writes it.
    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    private int contentType;

    @DatabaseField(columnName = CONTENT_COLUMN)
    private String content;

    @DatabaseField(columnName = SUBMODULE_COLUMN, foreign = true, foreignColumnName = "_id")
    private SubmoduleModel submodule;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    /**
     * Holds another entry's id as a plain int rather than a foreign reference, so ORMLite loads no
     * parent object.
     */
    @DatabaseField(columnName = PARENT_ID_COLUMN)
    private int parentId;

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public ForeignCollection<ContentListLocalization> getLocalizationFields() {
        return localization;
    }

    @Override
    public String getTitle() {
        // Returns "" when no localization is current, which makes isVisible false for this entry.
        checkCurrentLocalization();

        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }
}
