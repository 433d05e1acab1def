/*
 * Shows facility rows in a flat list. Each new row inflates facilities_list_row and caches its
 * title and image views in a holder kept on the row's tag. The static newItemView and bindItemView
 * pair does this work, so the expandable adapter's child rows use the same layout and binding. A
 * view reaches bindItemView only after newItemView has built it, because binding reads the holder
 * that newItemView attached.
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
/**
 * Facilities of one category from facilitiesByCategory: the title (item_title) and the image
 * (item_logo) of each. Also binds the child rows of FacilitiesExpandableListAdapter.
 */
public class FacilitiesCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public FacilitiesCursorAdapter(Context context, Cursor c) {
        // Passing true asks CursorAdapter to requery the cursor when its content changes.
        super(context, c, true);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(inflater, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, cursor);
    }

    /**
     * Any view given to bindItemView must come from here, because bindItemView casts the view's
     * tag to ViewHolder.
     */
    static View newItemView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.facilities_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        v.setTag(holder);
        return v;
    }

    static void bindItemView(View view, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("item_title")));
        // The image view keeps its own tag, separate from the row's tag that holds the ViewHolder.
        ListRowUtils.bindImage(holder.image, cursor.getInt(cursor.getColumnIndex("item_logo")));
    }

    private static class ViewHolder {
        TextView title;
        ImageView image;
    }
}
