package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Exhibitor list rows show the title, the brief description, an image and a favorite star. Tapping
 * the star toggles the exhibitor's favorite flag in the database and refreshes the host's lists.
 */
public class ExhibitorsCursorAdapter extends FavoriteListCursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private UpdateFragmentListener updateFragmentListener;

    /**
     * The context must implement UpdateFragmentListener, otherwise this throws
     * IllegalArgumentException.
     */
    public ExhibitorsCursorAdapter(Context context, Cursor c) {
        super(context, c, R.layout.exhibitors_list_row, UpdateFragmentListener.class);
        updateFragmentListener = (UpdateFragmentListener) context;
        favoriteStar = new FavoriteStar<ExhibitorModel>(context) {
            @Override
            RuntimeExceptionDao<ExhibitorModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                return dbHelper.getExhibitorsDAO();
            }

            @Override
            boolean isFavorite(ExhibitorModel model) {
                return model.isFavorite();
            }

            @Override
            void setFavorite(ExhibitorModel model, boolean favorite) {
                model.setFavorite(favorite);
            }

            @Override
            void onFavoriteChanged() {
                updateFragmentListener.updateFragments();
            }
        };
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

        // The brief description may hold HTML; it is shown as plain text, hidden when empty.
        ListRowUtils.bindHtml(holder.subTitle, cursor.getString(cursor.getColumnIndex("localizedExhibitorBriefDescription")));
    }
}
