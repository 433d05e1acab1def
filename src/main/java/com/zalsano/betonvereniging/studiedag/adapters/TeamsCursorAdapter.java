/*
 * Shows team rows from a cursor as list items with a title, an image loaded in the background and
 * a star that toggles the team's favorite flag. The constructor reads the active and inactive star
 * colors once, and it requires the context to implement UpdateFragmentListener. A star tap checks
 * the network and shows an external login dialog while the settings flag is false. It then flips
 * the flag in the database and starts SendTeamLikeTask, whose callback recolors the star and
 * refreshes fragments, or writes the old value back on failure. Each helper taken from
 * OpenHelperManager is released in a finally block.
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
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.SendTeamLikeTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TeamsCursorAdapter extends CursorAdapter{

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;

    /**
     * Star colors are read only in the constructor, so a later change to the stored color is not
     * seen by this adapter.
     */
    private int favoriteActive;
    private int favoriteInactive;

    public interface UpdateFragmentListener {
        void updateFragments();
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
    }

    public TeamsCursorAdapter(Context context, Cursor c) {
        // The true argument turns on the cursor's automatic requery.
        super(context, c, true);
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Star taps later call updateFragments on this listener and cast the same context to
        // BaseActivity.
        if(context instanceof UpdateFragmentListener)
            updateFragmentListener = (UpdateFragmentListener) context;
        else throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
        } finally {
            if(dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.teams_list_row, parent, false);

        TeamsCursorAdapter.ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        // The listener is attached only when a row is inflated, because recycled rows keep it
        // across binds.
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TeamsCursorAdapter.ViewHolder holder = (TeamsCursorAdapter.ViewHolder) view.getTag();
        int idIndex = cursor.getColumnIndex("_id");
        int titleIndex = cursor.getColumnIndex("title");
        int favoriteIndex = cursor.getColumnIndex("favorite");
        int imageIndex = cursor.getColumnIndex("right_item_id");

        holder.title.setText(cursor.getString(titleIndex));
        // The star carries the holder as its tag and the row's _id as its view id, which
        // sendFavoriteToBackend reads back from the clicked view.
        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(idIndex));
        // Any favorite value above zero counts as set, so 1 gives the active color and 0 the
        // inactive one.
        holder.favorite.setColor(cursor.getInt(favoriteIndex) > 0 ? favoriteActive : favoriteInactive);

        int imageId = cursor.getInt(imageIndex);
        // The image tag holds the last requested image id. If tag 7 meets id 7, nothing reloads.
        // If tag 7 meets id 9, the bitmap is cleared so the old picture does not show while
        // loading, id 9 is requested, and the tag becomes 9.
        if(holder.image.getTag() == null
                || ((Integer)holder.image.getTag()).intValue() != imageId){
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkAndSendFavorite(v);
        }
    };

    private void checkAndSendFavorite(final View v){
        // Without a connection only a snackbar appears, and the stored flag stays unchanged.
        if(!Network.isNetworkAvailable(context))
            CancelableSnackBar.make(null, context, R.string.no_connection,
                    -1).show();

        else {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // If the login dialog is cancelled, nothing is sent or stored. On success the flag
                // is saved, so later taps skip the dialog.
                if (Settings.get().getBoolean("externallyLoggedIn") == false){
                    ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance();
                    fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess(int externalUserId) {
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            sendFavoriteToBackend(v);
                        }
                        @Override
                        public void onCancel() {}
                    });
                    // This cast throws unless the adapter was built with a BaseActivity.
                    fragment.show(((BaseActivity)context).getSupportFragmentManager(), "LOGIN_DIALOG");
                } else sendFavoriteToBackend(v);
            }  finally {
                if (dbHelper != null) OpenHelperManager.releaseHelper();
            }
        }
    }

    private void sendFavoriteToBackend(final View v){

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            final int id = v.getId();
            // The inverse flag is written before the request starts. For example, if favorite is
            // false, true is stored and addFavorite is true, so a failure writes false back.
            final boolean favorite = dbHelper.getPreparedQueries().isFavorite(id, "Teams", "favorite");
            dbHelper.getPreparedQueries().setFavorite(id, "Teams", "favorite", !favorite);
            final boolean addFavorite = !favorite;
            // The outer helper is released when this method returns, so the callback borrows its
            // own.
            new SendTeamLikeTask(context){
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);

                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(TeamsCursorAdapter.this.context, SQLiteDataHelper.class);
                    try {
                        // On success the star takes the new state's color, the same value is
                        // stored again and the fragments refresh. On failure only the database is
                        // restored, which leaves the star's color untouched.
                        if(success){
                            TeamsCursorAdapter.ViewHolder holder = (TeamsCursorAdapter.ViewHolder) v.getTag();
                            holder.favorite.setColor(!favorite ? favoriteActive : favoriteInactive);
                            dbHelper.getPreparedQueries().setFavorite(id, "Teams", "favorite", !favorite);
                            updateFragmentListener.updateFragments();
                        } else dbHelper.getPreparedQueries().setFavorite(id, "Teams", "favorite", !addFavorite); // roll back the local change
                    } finally {
                        if(dbHelper != null) OpenHelperManager.releaseHelper();
                    }
                }

            }.execute();
        } finally {
            if(dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

}
