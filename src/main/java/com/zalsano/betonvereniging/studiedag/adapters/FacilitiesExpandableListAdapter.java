/*
 * Shows a two-level list of facility categories and their facilities. The group cursor gives the
 * category rows. When a group needs its children, CursorTreeAdapter calls getChildrenCursor, which
 * hands the positioned group cursor to the listener, and the listener returns the rows. Child rows
 * reuse FacilitiesCursorAdapter's static inflate and bind methods, so they match the flat facility
 * list. Category rows come from newCategoryView and are filled by bindCategoryView.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * Facility categories (categoriesInFacilities) as groups, each opening onto its facilities. The
 * children's cursor comes from the fragment through ChildrenCursorListener, so they follow its
 * mode, search and tags.
 */
public class FacilitiesExpandableListAdapter extends CursorTreeAdapter {

    public enum Mode {
        FACILITIES
    }

    public interface ChildrenCursorListener {
        Cursor getChildrenCursor(Cursor group);
    }

    private LayoutInflater inflater;
    private ChildrenCursorListener childrenCursorListener;
    private Mode mode;

    public FacilitiesExpandableListAdapter(Context context, Cursor cursor, ChildrenCursorListener childrenCursorListener, Mode mode) {
        // The true flag asks CursorTreeAdapter to requery the cursor when its content changes.
        super(cursor, context, true);
        this.inflater = LayoutInflater.from(context);
        this.childrenCursorListener = childrenCursorListener;
        this.mode = mode;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The group cursor is positioned on the group being opened, so the listener can read that
        // category's columns to choose its facilities.
        return childrenCursorListener.getChildrenCursor(groupCursor);
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return newCategoryView(inflater, parent);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        bindCategoryView(view, cursor, isExpanded);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // The child cursor must have the item_title and item_logo columns, which bindItemView
        // reads.
        return FacilitiesCursorAdapter.newItemView(inflater, parent);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        FacilitiesCursorAdapter.bindItemView(view, cursor);
    }

    /**
     * The category group row, shared with TouristExpandableAdapter: the category's title
     * (localizedCategoryTitle), its image (category_logo) and an arrow that points down while the
     * group is open.
     */
    static View newCategoryView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.category_group_row, parent, false);
        CategoryHolder holder = new CategoryHolder();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.arrow = (ImageView) v.findViewById(R.id.arrow);
        v.setTag(holder);
        return v;
    }

    static void bindCategoryView(View view, Cursor cursor, boolean isExpanded) {
        CategoryHolder holder = (CategoryHolder) view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("localizedCategoryTitle")));
        // isExpanded comes with every bind, so a recycled row always gets the arrow for the group
        // it now shows.
        holder.arrow.setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);
        int id = cursor.getInt(cursor.getColumnIndex("category_logo"));
        // A logo id of 0 or less means the category has no image. For example, category_logo 0
        // hides the image and 12 shows and loads it. Both branches set the visibility, so a
        // recycled row that was hidden is shown again.
        if (id > 0) {
            holder.image.setVisibility(View.VISIBLE);
            ListRowUtils.bindImage(holder.image, id);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    private static class CategoryHolder {
        TextView title;
        ImageView image;
        ImageView arrow;
    }
}
