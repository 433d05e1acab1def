package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Networking users from getNetworkingUsers with COLUMNS: name, "position, company", picture, the
 * match score where scores are enabled, and a favorite star (not on the current user's own row).
 * Tapping the star toggles the user's favorite flag in the database and refreshes the host.
 */
public class NetworkingUsersCursorAdapter extends CursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    /**
     * The columns bindView reads; rating comes from the current user's MMUserRatings row.
     */
    public static final String[] COLUMNS = {"L._id", "full_name", "first_name", "last_name", "name_insertion",
            "company", "position", "image", "favorite", "rating"};

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private int favoriteActive;
    private int favoriteInactive;
    private boolean scoreEnabled;
    private String scorePattern;
    private int currentUserId;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                MMUserModel model = dbHelper.getMMUserDAO().queryForId(v.getId());
                boolean isEnabled = model.isFavorite();
                ((ViewHolder) v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                model.setFavorite(!isEnabled);
                dbHelper.getMMUserDAO().update(model);
                updateFragmentListener.updateFragments();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * The context must implement UpdateFragmentListener, otherwise this throws
     * IllegalArgumentException.
     */
    public NetworkingUsersCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;
        scorePattern = context.getString(R.string.invite_score);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
            scoreEnabled = ConfigUnits.getBoolean(dbHelper, "scoreEnabled");
            currentUserId = NetworkingUtils.getCurrentUserId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.networking_users_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.score = (TextView) v.findViewById(R.id.score);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // "last, insertion first", or full_name when there is no last name.
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        if (TextUtils.isEmpty(lastName)) {
            holder.title.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
            StringBuilder title = new StringBuilder(lastName);
            if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
                title.append(", ");
            }
            if (!TextUtils.isEmpty(insertion)) {
                title.append(insertion).append(' ');
            }
            if (!TextUtils.isEmpty(firstName)) {
                title.append(firstName);
            }
            holder.title.setText(title);
        }

        StringBuilder subTitle = new StringBuilder();
        String position = cursor.getString(cursor.getColumnIndex("position"));
        if (!TextUtils.isEmpty(position)) {
            subTitle.append(position);
        }
        String company = cursor.getString(cursor.getColumnIndex("company"));
        if (!TextUtils.isEmpty(company)) {
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
        }
        if (subTitle.length() != 0) {
            holder.subTitle.setText(subTitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }

        int ratingIndex = cursor.getColumnIndex("rating");
        if (scoreEnabled && ratingIndex >= 0 && !cursor.isNull(ratingIndex)) {
            holder.score.setText(String.format(scorePattern, cursor.getInt(ratingIndex)));
            holder.score.setVisibility(View.VISIBLE);
        } else {
            holder.score.setVisibility(View.GONE);
        }

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.favorite.setTag(holder);
        holder.favorite.setId(id);
        holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);
        holder.favorite.setVisibility(id != currentUserId ? View.VISIBLE : View.GONE);

        int imageId = cursor.getInt(cursor.getColumnIndex("image"));
        if (holder.image.getTag() == null || (int) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, imageId);
            holder.image.setTag(imageId);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView score;
        ImageView image;
        StarView favorite;
    }
}
