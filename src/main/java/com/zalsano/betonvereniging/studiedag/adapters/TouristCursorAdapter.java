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
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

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
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);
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
        private Context context;
        private int favoriteActive;
        private int favoriteInactive;

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    TouristInfoModel model = dbHelper.getTouristDAO().queryForId(v.getId());
                    boolean isEnabled = model.isFavorite();
                    ((ViewHolder) v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                    model.setFavorite(!isEnabled);
                    dbHelper.getTouristDAO().update(model);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        };

        FavoriteBinder(Context context) {
            this.context = context;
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

        View newItemView(LayoutInflater inflater, ViewGroup parent) {
            View v = inflater.inflate(R.layout.tourist_list_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.image = (ImageView) v.findViewById(R.id.image);
            holder.favorite = (StarView) v.findViewById(R.id.favorite);
            holder.status = v.findViewById(R.id.status);
            holder.favorite.setOnClickListener(onClickListener);
            v.setTag(holder);
            return v;
        }

        void bindItemView(View view, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));

            holder.favorite.setTag(holder);
            holder.favorite.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);

            int id = cursor.getInt(cursor.getColumnIndex("item_logo"));
            if (holder.image.getTag() == null || (int) holder.image.getTag() != id) {
                holder.image.setImageBitmap(null);
                AsyncImageLoader.displayImage(holder.image, id);
                holder.image.setTag(id);
            }

            int status = cursor.getInt(cursor.getColumnIndex("status"));
            if (status != 0) {
                holder.status.getBackground().setLevel(status);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        }
    }

    private static class ViewHolder {
        TextView title;
        ImageView image;
        StarView favorite;
        View status;
    }
}
