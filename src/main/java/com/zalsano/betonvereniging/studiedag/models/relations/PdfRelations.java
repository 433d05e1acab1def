/*
 * Maps the PdfRelations link table, which attaches a pdf id to an item id of a given numeric
 * action type, with an int order kept in the column ord. Only the pdf id has an accessor, for code
 * that reads which pdf a row points to.
 */
package com.zalsano.betonvereniging.studiedag.models.relations;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PdfRelations.TABLE_NAME)
public class PdfRelations extends ManyToManyRelation {

    public static final String TABLE_NAME = "PdfRelations";
    public static final String PDF_ID_COLUMN = "pdfId";
    public static final String ITEM_ID_COLUMN = "itemId";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ORDER_COLUMN = "ord";

    @DatabaseField(columnName = PDF_ID_COLUMN)
    private int pdfId;

    @DatabaseField(columnName = ITEM_ID_COLUMN)
    private int itemId;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;


    public int getPdfId() {
        return pdfId;
    }

}
