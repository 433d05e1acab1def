/*
 * Binds push-notification cursor rows to list rows. newView inflates a row once, tints its arrow
 * and caches its three views in a ViewHolder tag. bindView runs on every reuse and fills those
 * views from the cursor's current position. The arrow colour is fixed per view at creation, so
 * bindView only toggles the arrow's visibility.
 */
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
import com.zalsano.betonvereniging.studiedag.utils.NotificationsUnits;

/**
 * Push notification rows from NotificationsFragment.COLUMNS: the title and the message (the
 * localized ones where the plain ones are empty). A row that opens something on a tap (content in
 * a module, or a url, video, image or content page) shows an arrow in the interactive colour.
 */
public class NotificationsAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private int interactiveColor;

    public NotificationsAdapter(Context context, Cursor c, int interactiveColor) {
        // The true flag turns on CursorAdapter's auto-requery when the cursor's content changes.
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);
        this.interactiveColor = interactiveColor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.notifications_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.message = (TextView) v.findViewById(R.id.message);
        holder.arrow = (ImageView) v.findViewById(R.id.arrow);
        // The tint is applied once per inflated view; recycled rows keep it, so bindView never
        // sets it again.
        holder.arrow.setColorFilter(interactiveColor);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String title = cursor.getString(cursor.getColumnIndex("title"));
        if (TextUtils.isEmpty(title)) {
            title = cursor.getString(cursor.getColumnIndex("localizedTitle"));
        }
        holder.title.setText(title);

        String message = cursor.getString(cursor.getColumnIndex("message"));
        if (TextUtils.isEmpty(message)) {
            message = cursor.getString(cursor.getColumnIndex("localizedMessage"));
        }
        holder.message.setText(message);
        // GONE collapses the line when both message columns are empty, so the title stands alone.
        holder.message.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int contentType = cursor.getInt(cursor.getColumnIndex("content_type"));
        // For type 0, the row opens something only with a content type other than -1 or 0. For
        // example, type 0 with content_type 3 shows the arrow and type 0 with -1 hides it. Other
        // types count only when NotificationsUnits.isDataNotification accepts them.
        boolean opensSomething = (type == 0 && contentType != -1 && contentType != 0)
                || NotificationsUnits.isDataNotification(type);
        // INVISIBLE rather than GONE keeps the arrow's space, so row text lines up whether or not
        // the arrow shows.
        holder.arrow.setVisibility(opensSomething ? View.VISIBLE : View.INVISIBLE);
    }

    private class ViewHolder {
        TextView title;
        TextView message;
        ImageView arrow;
    }
}
