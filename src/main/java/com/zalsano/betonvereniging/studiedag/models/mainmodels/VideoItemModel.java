/*
 * Maps a row of the VideoItems table: an item with a sequence number, an identifier, a link and a
 * foreign reference to its album. Its localizations are held as an ORMLite foreign collection.
 * Titles come from the current localization, and an item counts as visible only when that title is
 * non-empty.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.VideoItemLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoItemModel.TABLE_NAME)
public class VideoItemModel extends BaseLocalizableModel<VideoItemLocalization> {

    public static final String TABLE_NAME = "VideoItems";
    public static final String ORDER_COLUMN = "sequence";
    public static final String IDENTIFIER_COLUMN = "identifier";
    public static final String LINK_COLUMN = "link";
    public static final String IMAGE_COLUMN = "image";
    public static final String ALBUM_COLUMN = "album";

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = IDENTIFIER_COLUMN)
    private String identifier;

    @DatabaseField(columnName = LINK_COLUMN)
    private String link;

    /**
     * ORMLite stores only the album's _id in this column. A loaded item's album object carries
     * that id, and its other fields stay empty unless it is refreshed.
     */
    @DatabaseField(columnName = ALBUM_COLUMN, foreign = true, foreignColumnName = "_id")
    private VideoAlbumModel album;

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<VideoItemLocalization> localizationFields;

    public VideoItemModel() {
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ImageModel getImage() {
        // Returns the image field held by the base class.
        return image;
    }

    @Override
    public ForeignCollection<VideoItemLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // Calls the inherited checkCurrentLocalization before reading currentLocalization. When no
        // localization is set, the title is the empty string rather than null, which is what
        // isVisible checks against.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

}
