package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * News list rows show the title, the date, an image and a favorite star. Tapping the star toggles
 * the item's favorite flag in the database and refreshes the host's lists.
 */
public class NewsCursorAdapter extends FavoriteListCursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private UpdateFragmentListener updateFragmentListener;

    /**
     * The context must implement UpdateFragmentListener, otherwise this throws
     * IllegalArgumentException.
     */
    public NewsCursorAdapter(Context context, Cursor c) {
        super(context, c, R.layout.news_list_row, UpdateFragmentListener.class);
        updateFragmentListener = (UpdateFragmentListener) context;
        favoriteStar = new FavoriteStar<NewsModel>(context) {
            @Override
            RuntimeExceptionDao<NewsModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                return dbHelper.getNewsDAO();
            }

            @Override
            boolean isFavorite(NewsModel model) {
                return model.isFavorite();
            }

            @Override
            void setFavorite(NewsModel model, boolean favorite) {
                // The flag set by the back end is kept as it is.
                model.setFavorite(favorite, model.isFavoriteSetFromBackEnd());
            }

            @Override
            void onFavoriteChanged() {
                updateFragmentListener.updateFragments();
            }
        };
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedNewsTitle")));

        // The date is kept in milliseconds. Short month in the app language, lowercased and
        // without dots: "05 jan 2015".
        int dateColumn = cursor.getColumnIndex("date_column");
        holder.subTitle.setVisibility(View.GONE);
        if (!cursor.isNull(dateColumn)) {
            holder.subTitle.setText(new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage))
                    .format(new Date(cursor.getLong(dateColumn))).toLowerCase().replaceAll("\\.", ""));
            holder.subTitle.setVisibility(View.VISIBLE);
        }
    }
}
