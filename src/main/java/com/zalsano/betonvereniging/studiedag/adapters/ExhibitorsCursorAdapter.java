package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Exhibitor list rows show the title, the brief description, an image and a favorite star. Tapping
 * the star toggles the exhibitor's favorite flag in the database and refreshes the host's lists.
 */
public class ExhibitorsCursorAdapter extends CursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private int favoriteActive;
    private int favoriteInactive;

    /**
     * The star's id carries the exhibitor id and its tag the row's ViewHolder, both set in
     * bindView.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                ExhibitorModel model = dbHelper.getExhibitorsDAO().queryForId(v.getId());
                boolean isEnabled = model.isFavorite();
                ((ViewHolder) v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                model.setFavorite(!isEnabled);
                dbHelper.getExhibitorsDAO().update(model);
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
    public ExhibitorsCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;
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

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.exhibitors_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

        // The brief description may hold HTML; it is shown as plain text, hidden when empty.
        String brief = cursor.getString(cursor.getColumnIndex("localizedExhibitorBriefDescription"));
        if (!TextUtils.isEmpty(brief)) {
            holder.subTitle.setText(Html.fromHtml(brief).toString().trim());
            holder.subTitle.setVisibility(View.VISIBLE);
        } else {
            holder.subTitle.setVisibility(View.GONE);
        }

        holder.favorite.setTag(holder);
        holder.favorite.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        holder.favorite.setColor(cursor.getInt(cursor.getColumnIndex("favorite")) > 0 ? favoriteActive : favoriteInactive);

        int id = cursor.getInt(cursor.getColumnIndex("image"));
        if (holder.image.getTag() == null || (int) holder.image.getTag() != id) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, id);
            holder.image.setTag(id);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
    }
}
