/*
 * Tourist info categories as an expandable list. Group rows are created and bound by
 * FacilitiesExpandableListAdapter's static category helpers. Child rows come from a
 * TouristCursorAdapter.FavoriteBinder, so items look and behave like those in the flat tourist
 * list. Each group's children cursor is requested from the listener.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;

/**
 * Tourist info categories (categoriesInTourists) as groups, each opening onto its items. The
 * children's cursor comes from the fragment through ChildrenCursorListener, so they follow its
 * mode, search and tags.
 */
public class TouristExpandableAdapter extends CursorTreeAdapter {

    public interface ChildrenCursorListener {
        Cursor getChildrenCursor(Cursor categoriesCursor);
    }

    private LayoutInflater inflater;
    private ChildrenCursorListener childrenCursorListener;
    private TouristCursorAdapter.FavoriteBinder itemBinder;

    public TouristExpandableAdapter(Context context, Cursor cursor, ChildrenCursorListener childrenCursorListener) {
        // The group cursor is given up front, and the true flag turns on auto-requery as in the
        // flat adapter.
        super(cursor, context, true);
        this.inflater = LayoutInflater.from(context);
        this.childrenCursorListener = childrenCursorListener;
        this.itemBinder = new TouristCursorAdapter.FavoriteBinder(context);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // CursorTreeAdapter calls this when a group's children are needed and passes the category
        // row, from which the listener builds the items query.
        return childrenCursorListener.getChildrenCursor(groupCursor);
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        // Reuses the facilities category row layout; its binding also sets the expanded state.
        return FacilitiesExpandableListAdapter.newCategoryView(inflater, parent);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        FacilitiesExpandableListAdapter.bindCategoryView(view, cursor, isExpanded);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        return itemBinder.newItemView(inflater, parent);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        itemBinder.bindItemView(view, cursor);
    }
}
