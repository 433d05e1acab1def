package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Networking users from getNetworkingUsers with COLUMNS: name, "position, company", picture, the
 * match score where scores are enabled, and a favorite star (not on the current user's own row).
 * Tapping the star toggles the user's favorite flag in the database and refreshes the host.
 */
public class NetworkingUsersCursorAdapter extends FavoriteListCursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    /**
     * The columns bindView reads; rating comes from the current user's MMUserRatings row.
     */
    public static final String[] COLUMNS = {"L._id", "full_name", "first_name", "last_name", "name_insertion",
            "company", "position", "image", "favorite", "rating"};

    private UpdateFragmentListener updateFragmentListener;
    private boolean scoreEnabled;
    private String scorePattern;
    private int currentUserId;

    /**
     * The context must implement UpdateFragmentListener, otherwise this throws
     * IllegalArgumentException.
     */
    public NetworkingUsersCursorAdapter(Context context, Cursor c) {
        super(context, c, R.layout.networking_users_list_row, UpdateFragmentListener.class);
        updateFragmentListener = (UpdateFragmentListener) context;
        scorePattern = context.getString(R.string.invite_score);
        favoriteStar = new FavoriteStar<MMUserModel>(context) {
            @Override
            RuntimeExceptionDao<MMUserModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                return dbHelper.getMMUserDAO();
            }

            @Override
            boolean isFavorite(MMUserModel model) {
                return model.isFavorite();
            }

            @Override
            void setFavorite(MMUserModel model, boolean favorite) {
                model.setFavorite(favorite);
            }

            @Override
            void onFavoriteChanged() {
                updateFragmentListener.updateFragments();
            }
        };
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            scoreEnabled = ConfigUnits.getBoolean(dbHelper, "scoreEnabled");
            currentUserId = NetworkingUtils.getCurrentUserId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    protected RowHolder newHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.score = (TextView) v.findViewById(R.id.score);
        return holder;
    }

    @Override
    protected void bindRow(RowHolder row, Cursor cursor) {
        ViewHolder holder = (ViewHolder) row;

        // "last, insertion first", or full_name when there is no last name.
        ListRowUtils.bindUserName(holder.title, cursor);

        ListRowUtils.bindPositionAndCompany(holder.subTitle, cursor.getString(cursor.getColumnIndex("position")),
                cursor.getString(cursor.getColumnIndex("company")));

        int ratingIndex = cursor.getColumnIndex("rating");
        if (scoreEnabled && ratingIndex >= 0 && !cursor.isNull(ratingIndex)) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        } else {
            holder.score.setVisibility(View.GONE);
        }

        // No star on the current user's own row.
        holder.favorite.setVisibility(cursor.getInt(cursor.getColumnIndex("_id")) != currentUserId ? View.VISIBLE : View.GONE);
    }

    private class ViewHolder extends RowHolder {
        TextView score;
    }
}
