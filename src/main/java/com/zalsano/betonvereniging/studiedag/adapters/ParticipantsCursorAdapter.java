/*
 * Participant rows built on FavoriteListCursorAdapter. The constructor wires the inherited
 * favoriteStar to the participants DAO. After each favorite change, the star calls back into the
 * hosting context through UpdateFragmentListener. bindRow fills only the name title and the
 * position/company subtitle; the image and star are handled outside this class.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ParticipantModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Participant list rows show "Last, insertion First", a "position, company" subtitle, an image and
 * a favorite star. Tapping the star toggles the participant's favorite flag in the database.
 */
public class ParticipantsCursorAdapter extends FavoriteListCursorAdapter {

    /**
     * Implemented by the hosting context and called after each star toggle.
     */
    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private UpdateFragmentListener updateFragmentListener;

    /**
     * The context must implement UpdateFragmentListener, otherwise this throws
     * IllegalArgumentException.
     */
    public ParticipantsCursorAdapter(Context context, Cursor c) {
        // Passing the interface class lets the base class check the context before the cast on the
        // next line runs.
        super(context, c, R.layout.participants_list_row, UpdateFragmentListener.class);
        updateFragmentListener = (UpdateFragmentListener) context;
        favoriteStar = new FavoriteStar<ParticipantModel>(context) {
            @Override
            RuntimeExceptionDao<ParticipantModel, Integer> getDao(SQLiteDataHelper dbHelper) {
                return dbHelper.getParticipantsDAO();
            }

            @Override
            boolean isFavorite(ParticipantModel model) {
                return model.isFavorite();
            }

            @Override
            void setFavorite(ParticipantModel model, boolean favorite) {
                model.setFavorite(favorite);
            }

            @Override
            void onFavoriteChanged() {
                // Lets the host refresh the fragments that show the same participants after the
                // flag changes.
                updateFragmentListener.updateFragments();
            }
        };
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        // "Last, insertion First", "Last, First" or "Last".
        holder.title.setText(ListRowUtils.formatName(cursor.getString(cursor.getColumnIndex("localizedParticipantFullName")),
                cursor.getString(cursor.getColumnIndex("insertion")),
                cursor.getString(cursor.getColumnIndex("localizedParticipantFirstName"))));

        // position and company are handed to ListRowUtils, which decides how the two are joined.
        ListRowUtils.bindPositionAndCompany(holder.subTitle, cursor.getString(cursor.getColumnIndex("position")),
                cursor.getString(cursor.getColumnIndex("company")));
    }
}
