/*
 * Maps a row of the VideoAlbums table and reads its title from localizations that ORMLite holds as
 * a foreign collection. Each title passes through the inherited localization lookup. An album is
 * visible only when that title is non-empty, and albums sort first by their stored sequence number
 * and then by title.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.VideoAlbumLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VideoAlbumModel.TABLE_NAME)
public class VideoAlbumModel extends BaseLocalizableModel<VideoAlbumLocalization> implements Comparable<VideoAlbumModel> {

    public static final String TABLE_NAME = "VideoAlbums";
    public static final String ORDER_COLUMN = "sequence";
    public static final String IMAGE_COLUMN = "image";

    @ForeignCollectionField(columnName = "owner")
    private ForeignCollection<VideoAlbumLocalization> localizationFields;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    public VideoAlbumModel() {
        super();
    }

    @Override
    public ForeignCollection<VideoAlbumLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }

    @Override
    public int compareTo(VideoAlbumModel another) {
        // Sorts by the sequence column first: orders 2 and 5 give -3, so the first album comes
        // ahead.
        int result = order - another.order;

        // Ties are broken by title without regard to case, and only when both titles are
        // non-empty. Equal orders with titles "beton" and "Asfalt" put "Asfalt" first. A tie where
        // either title is empty stays 0.
        if (result == 0 && !TextUtils.isEmpty(getTitle()) && !TextUtils.isEmpty(another.getTitle())) {
            result = getTitle().compareToIgnoreCase(another.getTitle());
        }

        return result;
    }

}
