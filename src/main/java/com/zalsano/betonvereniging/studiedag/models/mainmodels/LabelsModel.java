package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.LabelsModelLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A text the organiser can set for a fixed place in the app (a welcome message, a filter title,
 * ...), found by its key and shown in the current language.
 */
@DatabaseTable(tableName = LabelsModel.TABLE_NAME)
public class LabelsModel extends BaseLocalizableModel<LabelsModelLocalization> {

    public static final String TABLE_NAME = "labels";
    public static final String KEY_COLUMN = "key";

    @ForeignCollectionField
    private ForeignCollection<LabelsModelLocalization> localizationFields;

    @DatabaseField(columnName = KEY_COLUMN)
    private String key;

    /**
     * The text of the label with this key in the current language; null when there is no such
     * label or it has no text in that language.
     */
    public static String getLabel(SQLiteDataHelper dbHelper, String key) {
        List<LabelsModel> labels = dbHelper.getLabelsDao().queryForEq(KEY_COLUMN, key);
        for (LabelsModel label : labels) {
            if (label.isVisible()) {
                return label.getTitle();
            }
        }
        return null;
    }

    @Override
    public ForeignCollection<LabelsModelLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * The label's text in the current language, "" without one.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getText();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    public String getKey() {
        return key;
    }
}
