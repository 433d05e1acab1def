package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.BaseLFAttribute;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A look-and-feel image of an {@link LFModel} (a background, a banner, a button icon, told apart
 * by type), as the ids of its variants per screen density in the images table; 0 where the
 * variant was not downloaded.
 */
@DatabaseTable(tableName = LFImage.TABLE_NAME)
public class LFImage extends BaseLFAttribute {

    public static final String TABLE_NAME = "LFImage";
    public static final String IMAGE_MDPI_COLUMN = "imageMdpi";
    public static final String IMAGE_HDPI_COLUMN = "imageHdpi";
    public static final String IMAGE_XHDPI_COLUMN = "imageXHdpi";
    public static final String IMAGE_XXHDPI_COLUMN = "imageXXHdpi";

    @DatabaseField(columnName = IMAGE_MDPI_COLUMN)
    private int imageMdpi;

    @DatabaseField(columnName = IMAGE_HDPI_COLUMN)
    private int imageHdpi;

    @DatabaseField(columnName = IMAGE_XHDPI_COLUMN)
    private int imageXHdpi;

    @DatabaseField(columnName = IMAGE_XXHDPI_COLUMN)
    private int imageXXHdpi;

    public int getImageMdpi() {
        return imageMdpi;
    }

    public int getImageHdpi() {
        return imageHdpi;
    }

    public int getImageXHdpi() {
        return imageXHdpi;
    }

    public int getImageXXHdpi() {
        return imageXXHdpi;
    }
}
