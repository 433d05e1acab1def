package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * The favorite star of the list rows of one model: binds a row's star from its _id and favorite
 * columns, and a tap on it toggles the model's favorite flag in the database and recolours the
 * star. The subclass names the model's DAO and flag.
 */
abstract class FavoriteStar<M> {

    private Context context;
    private FavoriteColors colors;

    /**
     * The star's id carries the model id and its tag the row's ViewHolder, both set in bind.
     */
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                M model = getDao(dbHelper).queryForId(v.getId());
                boolean isEnabled = isFavorite(model);
                ((StarView) v).setColor(colors.get(!isEnabled));
                setFavorite(model, !isEnabled);
                getDao(dbHelper).update(model);
                onFavoriteChanged();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    FavoriteStar(Context context) {
        this.context = context;
        this.colors = new FavoriteColors(context);
    }

    abstract RuntimeExceptionDao<M, Integer> getDao(SQLiteDataHelper dbHelper);

    abstract boolean isFavorite(M model);

    abstract void setFavorite(M model, boolean favorite);

    /**
     * Runs after the flag is stored; hosts that list the model refresh here.
     */
    void onFavoriteChanged() {
    }

    /**
     * Shows the row's favorite state on its star, which the star's click then toggles.
     */
    void bind(StarView favorite, Object holder, Cursor cursor) {
        favorite.setTag(holder);
        favorite.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        favorite.setColor(colors.get(cursor.getInt(cursor.getColumnIndex("favorite")) > 0));
    }
}
