/*
 * Category rows with a sequence number and a localized title; compareTo orders them by sequence
 * and breaks ties by title, ignoring case.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.CategoryLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categories")
public class CategoryModel extends BaseLocalizableModel<CategoryLocalization> implements Comparable<CategoryModel> {
    public static final String TABLE_NAME = "categories";
    public static final String ORDER_COLUMN = "sequence";

    @ForeignCollectionField
    private ForeignCollection<CategoryLocalization> localizationFields;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public ForeignCollection<CategoryLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public String getTitle() {
        // Yields "" instead of null when checkCurrentLocalization leaves currentLocalization null,
        // which also makes isVisible false.
        checkCurrentLocalization();

        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public int compareTo(CategoryModel another) {
        int o = this.getOrder();
        int io = another.getOrder();

        int res = o < io ? -1 : o == io ? 0 : 1;

        // The title decides only on a tie, and only when both titles are non-empty. For example,
        // orders 3 and 3 with titles "beams" and "Anchors" give a positive result, while an empty
        // title on either side leaves the result at 0.
        if (res == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
            res = getTitle().compareToIgnoreCase(another.getTitle());
        }

        return res;
    }
}
