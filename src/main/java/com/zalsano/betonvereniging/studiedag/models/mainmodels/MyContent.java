package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An item of "my content": a document or link the user can add to their own content by
 * scanning its QR code. Its title is in the shared Localizations table (action type 71); its PDF
 * is kept as file 1000000 + id.
 */
@DatabaseTable(tableName = MyContent.TABLE_NAME)
public class MyContent extends BaseDBModel {

    public static final String TABLE_NAME = "MyContent";
    public static final String URL_COLUMN = "url";
    public static final String FILE_URL_COLUMN = "fileUrl";
    public static final String QR_CODE_COLUMN = "qrCode";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String ORDER_COLUMN = "mycontent_order";
    public static final String IS_MY_COLUMN = "isMy";

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @DatabaseField(columnName = FILE_URL_COLUMN)
    private String fileUrl;

    @DatabaseField(columnName = QR_CODE_COLUMN)
    private String qrCode;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    /**
     * Whether the user added the item to their own content.
     */
    @DatabaseField(columnName = IS_MY_COLUMN)
    private boolean isMy;

    public String getUrl() {
        return url;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getQrCode() {
        return qrCode;
    }

    public boolean isMy() {
        return isMy;
    }

    public void setMy(boolean isMy) {
        this.isMy = isMy;
    }
}
