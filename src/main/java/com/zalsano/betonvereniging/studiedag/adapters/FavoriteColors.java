package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The two colours of the star in the list rows, set and not set, read once from the look and
 * feel.
 */
class FavoriteColors {

    private int favoriteActive;
    private int favoriteInactive;

    FavoriteColors(Context context) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    int get(boolean favorite) {
        return favorite ? favoriteActive : favoriteInactive;
    }
}
