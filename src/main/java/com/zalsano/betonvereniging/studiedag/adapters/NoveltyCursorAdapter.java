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
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Novelty list rows show the title, the brief description, an image, a favorite star and, when
 * visiting novelties is enabled, a visited status: 1 visited, 2 available for a visit, 3 not yet
 * available (only with isShowNextNovelty, where just the novelty of the available order is 2).
 */
public class NoveltyCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int favoriteActive;
    private int favoriteInactive;
    private boolean isNoveltyVisitedEnabled;
    private boolean isShowNextNovelty;
    private int availableNoveltyOrder;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                NoveltiesModel model = dbHelper.getNoveltiesDAO().queryForId(v.getId());
                boolean isEnabled = model.isFavorite();
                ((ViewHolder) v.getTag()).favorite.setColor(!isEnabled ? favoriteActive : favoriteInactive);
                model.setFavorite(!isEnabled);
                dbHelper.getNoveltiesDAO().update(model);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    public NoveltyCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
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
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.novelty_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.status = v.findViewById(R.id.status);
        holder.favorite.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));

        String brief = cursor.getString(cursor.getColumnIndex("briefDescription"));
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

        if (isNoveltyVisitedEnabled) {
            boolean visited = cursor.getInt(cursor.getColumnIndex("visited")) > 0;
            int level;
            if (isShowNextNovelty) {
                level = visited ? 1 : cursor.getInt(cursor.getColumnIndex("n_sequence")) == availableNoveltyOrder ? 2 : 3;
            } else {
                level = visited ? 1 : 2;
            }
            holder.status.getBackground().setLevel(level);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
        View status;
    }
}
