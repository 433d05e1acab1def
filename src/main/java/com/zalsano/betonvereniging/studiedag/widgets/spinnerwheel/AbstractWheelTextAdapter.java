package com.zalsano.betonvereniging.studiedag.widgets.spinnerwheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the adapters that give a spinner wheel its items as text: each item is inflated from the
 * item layout (or is a plain TextView without one) and its text, from getItemText, is put in the
 * text view of the item text id (or in the item itself when that id is 0). A cached view is reused.
 */
public abstract class AbstractWheelTextAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * The number of items on the wheel.
     */
    public abstract int getItemsCount();

    /**
     * The text of the item at this index.
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * The view of the item at this index, or null for an index off the wheel.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView;
        if (view == null) {
            view = itemResourceId != 0 ? inflater.inflate(itemResourceId, parent, false) : new TextView(context);
        }
        TextView textView = itemTextResourceId != 0 ? (TextView) view.findViewById(itemTextResourceId)
                : view instanceof TextView ? (TextView) view : null;
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
        }
        return view;
    }
}
