/*
 * Maps one row of the PollAnswers table through ORMLite. The answer text comes from the current
 * PollAnswerLocalization and is "" when there is none. The poll id, position and checked flag are
 * columns with no getters here.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.PollAnswerLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One answer of a poll (the poll column holds the poll's id); checked is set on the answer the
 * user voted for.
 */
@DatabaseTable(tableName = PollAnswerModel.TABLE_NAME)
public class PollAnswerModel extends BaseLocalizableModel<PollAnswerLocalization> {

    public static final String TABLE_NAME = "PollAnswers";
    public static final String POLL_COLUMN = "poll";
    public static final String ORDER_COLUMN = "sequence";
    public static final String CHECKED_COLUMN = "checked";

    @ForeignCollectionField
    private ForeignCollection<PollAnswerLocalization> localizationFields;

    /**
     * A plain int column, not an ORMLite foreign field, so loading an answer does not load its
     * poll row.
     */
    @DatabaseField(columnName = POLL_COLUMN)
    private int poll;

    /**
     * The field is named order but the column is sequence, so queries must use ORDER_COLUMN.
     */
    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = CHECKED_COLUMN)
    private boolean checked;

    @Override
    public ForeignCollection<PollAnswerLocalization> getLocalizationFields() {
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
        // getTitle gives "" rather than null without a localization, so such answers are hidden as
        // well.
        return !TextUtils.isEmpty(getTitle());
    }
}
