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
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * News list rows show the title, the date, an image and a favorite star. Tapping the star toggles
 * the item's favorite flag in the database and refreshes the host's lists.
 */
public class NewsCursorAdapter extends CursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private int favoriteActive;
    private int favoriteInactive;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                NewsModel model = dbHelper.getNewsDAO().queryForId(v.getId());
                boolean isEnabled = model.isFavorite();
                ((ViewHolder) v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                // The flag set by the back end is kept as it is.
                model.setFavorite(!isEnabled, model.isFavoriteSetFromBackEnd());
                dbHelper.getNewsDAO().update(model);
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
    public NewsCursorAdapter(Context context, Cursor c) {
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
        View v = inflater.inflate(R.layout.news_list_row, parent, false);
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

        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedNewsTitle")));

        // Short month in the app language, lowercased and without dots: "05 jan 2015".
        String date = cursor.getString(cursor.getColumnIndex("date_column"));
        holder.subTitle.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(date)) {
            try {
                holder.subTitle.setText(new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage))
                        .format(DateUtils.parseSqlDate(date)).toLowerCase().replaceAll("\\.", ""));
                holder.subTitle.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
