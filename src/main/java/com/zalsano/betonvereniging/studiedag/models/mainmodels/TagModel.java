package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.TagsLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * A tag items can carry (through TagsRelations) and lists can be filtered by. "And conditional"
 * tags narrow a filter down instead of widening it; a tag may belong to a tag group.
 */
@DatabaseTable(tableName = TagModel.TABLE_NAME)
public class TagModel extends BaseLocalizableModel<TagsLocalization> {

    public static final String TABLE_NAME = "Tags";
    public static final String ORDER_COLUMN = "tags_order";
    public static final String AND_CONDITIONAL_COLUMN = "and_conditional";
    public static final String GROUP_ID_COLUMN = "groupId";
    public static final String COLOR_COLUMN = "color";

    /**
     * The columns the tag lists read from PreparedQueries.tagsByIds, which joins Tags as "T" and
     * TagsLocalization as "TLOC".
     */
    public static final String[] COLUMNS = new String[] {"T._id", "TLOC.localizedTagsTitle",
            "T.and_conditional", "T.color"};

    /**
     * The orders getComparator can combine; the first one that tells two tags apart decides.
     */
    public enum SortParameter {
        BY_ORDER,
        BY_TITLE
    }

    @ForeignCollectionField
    private ForeignCollection<TagsLocalization> localizationFields;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = AND_CONDITIONAL_COLUMN)
    private boolean andConditional;

    /**
     * The id of the tag's group in TagGroups, 0 for none.
     */
    @DatabaseField(columnName = GROUP_ID_COLUMN)
    private int groupId;

    /**
     * A colour Color.parseColor accepts, such as "#FF0000".
     */
    @DatabaseField(columnName = COLOR_COLUMN)
    private String color;

    /**
     * Whether the tag is ticked in the list showing it; not stored.
     */
    private boolean checked;

    /**
     * Builds a comparator for lists holding TagModels only, applying the given orders in turn.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                TagModel left = (TagModel) lhs;
                TagModel right = (TagModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            result = left.order < right.order ? -1 : left.order == right.order ? 0 : 1;
                            break;
                        case BY_TITLE:
                            result = left.getTitle().compareToIgnoreCase(right.getTitle());
                            break;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    @Override
    public ForeignCollection<TagsLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public int getOrder() {
        return order;
    }

    public boolean isAndConditional() {
        return andConditional;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getColor() {
        return color;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
