package com.zalsano.betonvereniging.studiedag.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.EventDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.EventPreviewActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

/**
 * Lists public events from the getEvents cursor. The e_ columns are the event's own, the c_
 * columns those of its content page, used where the event's are empty. A tap opens the details of
 * a downloaded event and the preview of any other; the star toggles the favorite flag. The context
 * must implement UpdateFragmentListener.
 */
public class EventsCursorAdapter extends CursorAdapter {

    public interface UpdateFragmentListener {
        public void updateFragments();
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
        int id;
        boolean isDownload;
    }

    private Context context;
    private LayoutInflater inflater;
    private UpdateFragmentListener updateFragmentListener;
    private String title;
    private String timeZone;
    private String imageProvider;
    private FavoriteColors favoriteColors;

    public EventsCursorAdapter(Context context, Cursor c, String title) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.title = title;
        if (!(context instanceof UpdateFragmentListener)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
        updateFragmentListener = (UpdateFragmentListener) context;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
            timeZone = ConfigUnits.getString(dbHelper, "eventsTimeZone");
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        favoriteColors = new FavoriteColors(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.event_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(onFavoriteClickListener);
        v.setOnClickListener(onClickListener);
        v.setTag(holder);
        return v;
    }

    /**
     * The event's value of a column pair, or its content page's when the event's is empty.
     */
    private String getString(Cursor cursor, String eventColumn, String contentColumn) {
        String value = cursor.getString(cursor.getColumnIndex(eventColumn));
        return TextUtils.isEmpty(value) ? cursor.getString(cursor.getColumnIndex(contentColumn)) : value;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(getString(cursor, "e_title", "c_title"));

        String dirtyStartTime = getString(cursor, "e_start", "c_start");
        String dirtyEndTime = getString(cursor, "e_end", "c_end");
        holder.subTitle.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(dirtyStartTime)) {
            try {
                Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                String startDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureStartTime).toLowerCase().replaceAll("\\.", "");
                String startTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureStartTime, true, timeZone, Global.currentLanguage);
                StringBuilder result = new StringBuilder().append(startDate).append(", ").append(startTime);
                if (!TextUtils.isEmpty(dirtyEndTime)) {
                    Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                    String endDate = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(pureEndTime).toLowerCase().replaceAll("\\.", "");
                    String endTime = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, pureEndTime, true, timeZone, Global.currentLanguage);
                    // One day reads "date, start - end", more days "first date - last date".
                    if (startDate.equals(endDate)) {
                        result.append(" - ").append(endTime);
                    } else {
                        result = new StringBuilder().append(startDate).append(" - ").append(endDate);
                    }
                }
                holder.subTitle.setText(result.toString());
                holder.subTitle.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int eImageIndex = cursor.getColumnIndex("e_image");
        int imageId = cursor.isNull(eImageIndex) || cursor.getInt(eImageIndex) <= 0
                ? cursor.getInt(cursor.getColumnIndex("c_image")) : cursor.getInt(eImageIndex);
        if (holder.image.getTag() == null || (Integer) holder.image.getTag() != imageId) {
            holder.image.setImageBitmap(null);
            if (imageId > 0) {
                AsyncImageLoader.displayImage(context, holder.image, imageId, null, null, imageProvider);
            }
            holder.image.setTag(imageId);
        }

        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.isDownload = cursor.getInt(cursor.getColumnIndex("isDownload")) == 1;
        holder.favorite.setTag(holder);
        holder.favorite.setColor(favoriteColors.get(cursor.getInt(cursor.getColumnIndex("favorite")) > 0));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            Intent intent = new Intent(context, holder.isDownload ? EventDetailsActivity.class : EventPreviewActivity.class)
                    .putExtra("title", title)
                    .putExtra("event_id", holder.id);
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 10001);
            } else {
                context.startActivity(intent);
            }
        }
    };

    /**
     * The favorite state is read from the database, flipped and stored; the host then refreshes
     * its lists.
     */
    private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                EventModel model = dbHelper.getEventsDAO().queryForId(holder.id);
                if (model != null) {
                    boolean favorite = model.isFavorite();
                    holder.favorite.setColor(favoriteColors.get(!favorite));
                    model.setFavorite(!favorite);
                    dbHelper.getEventsDAO().update(model);
                    updateFragmentListener.updateFragments();
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };
}
