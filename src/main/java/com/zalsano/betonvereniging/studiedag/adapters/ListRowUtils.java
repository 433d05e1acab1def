package com.zalsano.betonvereniging.studiedag.adapters;

import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;

/**
 * Binding that the list rows share: the image, names, the "position, company" line and a
 * subtitle from HTML.
 */
class ListRowUtils {

    private ListRowUtils() {
    }

    /**
     * The image's tag keeps the last image id, so a recycled row reloads only when it changes.
     */
    static void bindImage(ImageView image, int id) {
        if (image.getTag() == null || (int) image.getTag() != id) {
            image.setImageBitmap(null);
            AsyncImageLoader.displayImage(image, id);
            image.setTag(id);
        }
    }

    /**
     * "Last, insertion First", "Last, insertion", "Last, First" or "Last".
     */
    static StringBuilder formatName(String lastName, String insertion, String firstName) {
        StringBuilder name = new StringBuilder(lastName == null ? "" : lastName);
        if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(firstName)) {
            name.append(", ");
        }
        if (!TextUtils.isEmpty(insertion)) {
            name.append(insertion).append(' ');
        }
        if (!TextUtils.isEmpty(firstName)) {
            name.append(firstName);
        }
        return name;
    }

    /**
     * A networking user's name from last_name, name_insertion and first_name, or full_name when
     * there is no last name.
     */
    static void bindUserName(TextView view, Cursor cursor) {
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        if (TextUtils.isEmpty(lastName)) {
            view.setText(cursor.getString(cursor.getColumnIndex("full_name")));
        } else {
            view.setText(formatName(lastName, cursor.getString(cursor.getColumnIndex("name_insertion")),
                    cursor.getString(cursor.getColumnIndex("first_name"))));
        }
    }

    /**
     * "position, company", either alone, or hidden when both are empty.
     */
    static void bindPositionAndCompany(TextView view, String position, String company) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(position)) {
            sb.append(position);
        }
        if (!TextUtils.isEmpty(company)) {
            sb.append(sb.length() != 0 ? ", " : "").append(company);
        }
        if (sb.length() != 0) {
            view.setText(sb);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Text that may hold HTML, shown as plain text; hidden when empty.
     */
    static void bindHtml(TextView view, String html) {
        if (!TextUtils.isEmpty(html)) {
            view.setText(Html.fromHtml(html).toString().trim());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
