/*
 * Maps a row of the GlobalEvents table through ORMLite: start and end times, a sort order, a
 * content type, a code and a favourite flag, plus a title taken from GlobalEventLocalization rows.
 * getTitle calls checkCurrentLocalization before reading currentLocalization and falls back to ""
 * without one, and isVisible is true only for a non-empty title. Every stored column has a setter,
 * so a row can be filled in code before it is written.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.GlobalEventLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An entry of the global events list: an event or a content page of another account, opened by
 * its code.
 */
@DatabaseTable(tableName = GlobalEventModel.TABLE_NAME)
public class GlobalEventModel extends BaseLocalizableModel<GlobalEventLocalization> {

    public static final String TABLE_NAME = "GlobalEvents";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    /**
     * The column is named sequence while the field is order, so sort by this constant, not by the
     * field name.
     */
    public static final String ORDER_COLUMN = "sequence";
    public static final String TYPE_COLUMN = "type";
    public static final String CODE_COLUMN = "code";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * What the entry opens. Stored by constant name, which the list adapter reads back with
     * valueOf.
     */
    public enum ContentType {
        /**
         * Because the constant's name is what is stored, reordering the constants is harmless.
         * Renaming or removing one, however, leaves stored rows whose text no longer matches any
         * constant.
         */
        EVENT,
        CONTENT_PAGE
    }

    @ForeignCollectionField
    private ForeignCollection<GlobalEventLocalization> localizationFields;

    /**
     * DATE_STRING makes ORMLite store the Date as formatted text rather than as a number, so SQL
     * on this column works on text.
     */
    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = TYPE_COLUMN)
    private ContentType type;

    @DatabaseField(columnName = CODE_COLUMN)
    private String code;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    @Override
    public ForeignCollection<GlobalEventLocalization> getLocalizationFields() {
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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; the stored flag changes when the object is written back through a
     * DAO.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
