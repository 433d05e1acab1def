/*
 * Novelty rows built on FavoriteListCursorAdapter through its newHolder and bindRow hooks. The
 * constructor gives the inherited favoriteStar the novelties DAO and the flag accessors. The
 * constructor reads two config flags once, so a config change takes effect only in a new adapter.
 * availableNoveltyOrder is pushed in from outside and affects only rows bound after it is set.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Novelty list rows show the title, the brief description, an image, a favorite star and, when
 * visiting novelties is enabled, a visited status: 1 visited, 2 available for a visit, 3 not yet
 * available (only with isShowNextNovelty, where just the novelty of the available order is 2).
 */
public class NoveltyCursorAdapter extends FavoriteListCursorAdapter {

    private boolean isNoveltyVisitedEnabled;
    private boolean isShowNextNovelty;
    private int availableNoveltyOrder;

    public NoveltyCursorAdapter(Context context, Cursor c) {
        // null means no listener interface is required of the context, unlike in
        // ParticipantsCursorAdapter.
        super(context, c, R.layout.novelty_list_row, null);
        // The star works on NoveltiesModel rows; onFavoriteChanged is not overridden here.
        favoriteStar = new FavoriteStar<NoveltiesModel>(context) {
            @Override
            RuntimeExceptionDao<NoveltiesModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                return dbHelper.getNoveltiesDAO();
            }

            @Override
            boolean isFavorite(NoveltiesModel model) {
                return model.isFavorite();
            }

            @Override
            void setFavorite(NoveltiesModel model, boolean favorite) {
                model.setFavorite(favorite);
            }
        };
        // getHelper and releaseHelper are paired in try/finally, so OpenHelperManager's reference
        // count stays balanced even if reading config throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isNoveltyVisitedEnabled = ConfigUnits.getBoolean(dbHelper, "isVisitedNoveltyFunctionalityEnabled");
            isShowNextNovelty = ConfigUnits.getBoolean(dbHelper, "isShowNextNovelty");
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The order of the novelty that may be visited next. Rows bound afterwards use it.
     */
    public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
        this.availableNoveltyOrder = availableNoveltyOrder;
    }

    @Override
    protected RowHolder newHolder(View v) {
        // Only the status view is looked up here; title and subTitle are RowHolder fields used in
        // bindRow.
        ViewHolder holder = new ViewHolder();
        holder.status = v.findViewById(R.id.status);
        return holder;
    }

    @Override
    protected void bindRow(RowHolder row, Cursor cursor) {
        ViewHolder holder = (ViewHolder) row;

        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

        ListRowUtils.bindHtml(holder.subTitle, cursor.getString(cursor.getColumnIndex("briefDescription")));

        if (isNoveltyVisitedEnabled) {
            // Any positive value counts as visited.
            boolean visited = cursor.getInt(cursor.getColumnIndex("visited")) > 0;
            int level;
            if (isShowNextNovelty) {
                // Example: with availableNoveltyOrder 4, an unvisited novelty with n_sequence 4
                // gets level 2 and one with n_sequence 5 gets 3. Any visited novelty gets 1,
                // whatever its sequence.
                level = visited ? 1 : cursor.getInt(cursor.getColumnIndex("n_sequence")) == availableNoveltyOrder ? 2 : 3;
            } else {
                level = visited ? 1 : 2;
            }
            // The level selects which of the three states the background drawable shows.
            holder.status.getBackground().setLevel(level);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the indicator's space entirely when visiting is disabled.
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ViewHolder extends RowHolder {
        View status;
    }
}
