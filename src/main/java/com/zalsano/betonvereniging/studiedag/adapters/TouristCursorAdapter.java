/*
 * Tourist item rows whose view creation and binding are delegated to the nested static
 * FavoriteBinder, so other adapters can reuse the same row logic. FavoriteBinder inflates a row,
 * caches its views in a ViewHolder tag and attaches the star's click listener once per view.
 * bindItemView then fills the title, star, image and status from the cursor's current position on
 * every bind.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Tourist info items of one category from touristsByCategory: title (item_title), image
 * (item_logo), favorite star and status. A status of 0 hides the indicator, any other value is
 * its drawable's level. Tapping the star toggles the item's favorite flag in the database. Also
 * binds the child rows of TouristExpandableAdapter.
 */
public class TouristCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private FavoriteBinder favoriteBinder;

    public TouristCursorAdapter(Context context, Cursor c) {
        // The true flag turns on CursorAdapter's auto-requery on content changes.
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);
        // Each adapter gets its own binder and therefore its own FavoriteStar.
        this.favoriteBinder = new FavoriteBinder(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return favoriteBinder.newItemView(inflater, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        favoriteBinder.bindItemView(view, cursor);
    }

    /**
     * Builds and binds the tourist rows and owns the star's click handling, for this adapter and
     * the expandable one.
     */
    static class FavoriteBinder {
        private FavoriteStar<TouristInfoModel> favoriteStar;

        FavoriteBinder(Context context) {
            // Wires the star to the tourist DAO; onFavoriteChanged is not overridden here.
            favoriteStar = new FavoriteStar<TouristInfoModel>(context) {
                @Override
                RuntimeExceptionDao<TouristInfoModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                    return dbHelper.getTouristDAO();
                }

                @Override
                boolean isFavorite(TouristInfoModel model) {
                    return model.isFavorite();
                }

                @Override
                void setFavorite(TouristInfoModel model, boolean favorite) {
                    model.setFavorite(favorite);
                }
            };
        }

        View newItemView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.tourist_list_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.favorite = (StarView) v.findViewById(R.id.favorite);
            holder.status = v.findViewById(R.id.status);
            // The one listener from favoriteStar is shared by every row this binder builds.
            holder.favorite.setOnClickListener(favoriteStar.onClickListener);
            v.setTag(holder);
            return v;
        }

        void bindItemView(View view, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));

            // Receives the star, the holder and the cursor at its current position, so the star
            // reflects this row's item.
            favoriteStar.bind(holder.favorite, holder, cursor);

            ListRowUtils.bindImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));

            int status = cursor.getInt(cursor.getColumnIndex("status"));
            // Example: status 2 shows the indicator with its background at level 2, while status 0
            // hides it.
            if (status != 0) {
                holder.status.getBackground().setLevel(status);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                // GONE means rows without a status take no space for the indicator.
                holder.status.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static so the static FavoriteBinder can create it without an adapter instance.
     */
    private static class ViewHolder {
        TextView title;
        ImageView image;
        StarView favorite;
        View status;
    }
}
