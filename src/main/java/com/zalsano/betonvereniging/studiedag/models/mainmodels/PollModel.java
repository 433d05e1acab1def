/*
 * Maps one row of the Polls table through ORMLite. The title comes from currentLocalization after
 * checkCurrentLocalization, falling back to "", and isVisible hides polls with an empty title.
 * Dates, position, event, series and the two vote flags are plain columns. Every column except
 * voted has a setter, and none has a getter here.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.PollLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A poll, open between its start and end date; polls of a series are shown together. voted is
 * set once the user voted, not_sent while that vote still has to reach the server. The answers
 * are PollAnswerModel rows.
 */
@DatabaseTable(tableName = PollModel.TABLE_NAME)
public class PollModel extends BaseLocalizableModel<PollLocalization> {

    public static final String TABLE_NAME = "Polls";
    public static final String START_DATE_COLUMN = "startDate";
    public static final String END_DATE_COLUMN = "endDate";
    public static final String ORDER_COLUMN = "sequence";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String SERIES_ID_COLUMN = "seriesId";
    public static final String VOTED_COLUMN = "voted";
    public static final String NOT_SENT_COLUMN = "not_sent";

    @ForeignCollectionField
    private ForeignCollection<PollLocalization> localizationFields;

    /**
     * DATE_STRING stores the Date as formatted text rather than a number, so SQL comparisons on
     * this column compare strings of that fixed format.
     */
    @DatabaseField(columnName = START_DATE_COLUMN, dataType = DataType.DATE_STRING)
    private Date startDate;

    @DatabaseField(columnName = END_DATE_COLUMN, dataType = DataType.DATE_STRING)
    private Date endDate;

    /**
     * The field is named order but the column is sequence, so queries must use ORDER_COLUMN.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = SERIES_ID_COLUMN)
    private int seriesId;

    /**
     * Has no setter here; its value comes from the stored row.
     */
    @DatabaseField(columnName = VOTED_COLUMN)
    private boolean voted;

    /**
     * The column is not_sent; of the two vote flags, only this one has a setter.
     */
    @DatabaseField(columnName = NOT_SENT_COLUMN)
    private boolean notSent;

    @Override
    public ForeignCollection<PollLocalization> getLocalizationFields() {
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

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    /**
     * Like the other setters, this changes only this object until it is saved through ORMLite.
     */
    public void setNotSent(boolean notSent) {
        this.notSent = notSent;
    }
}
