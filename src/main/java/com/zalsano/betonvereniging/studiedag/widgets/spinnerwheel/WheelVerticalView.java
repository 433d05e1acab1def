/*
 * A vertical pick list: a ScrollView whose single child is a column of item views built from an
 * adapter. currentItem indexes into that column. setViewAdapter rebuilds the column and resets the
 * index to 0 without calling the listener. setCurrentItem, reached by a tap or a direct call,
 * moves the index and calls the listener. showCurrentItem keeps the selected state and the fading
 * in step with the index.
 */
package com.zalsano.betonvereniging.studiedag.widgets.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical spinner wheel: the items of its adapter in a column that scrolls, the current one
 * shown fully and the others faded. Tapping an item makes it the current one and tells the
 * changing listener. A new adapter starts at its first item.
 */
public class WheelVerticalView extends ScrollView {

    public interface OnWheelChangedListener {
        void onChanged(WheelVerticalView wheel, int oldValue, int newValue);
    }

    private final LinearLayout itemsLayout;
    /**
     * There is only one listener: addChangingListener replaces any earlier one.
     */
    private OnWheelChangedListener changingListener;
    private int currentItem;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView takes a single child, so all items go into this column.
        addView(itemsLayout);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        itemsLayout.removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            // No cached view is passed, so every item is a new view. The index is always in range,
            // so getItem does not return null here.
            View item = adapter.getItem(i, null, itemsLayout);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            itemsLayout.addView(item);
        }
        // The reset does not call the listener; only setCurrentItem reports changes.
        currentItem = 0;
        showCurrentItem();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // An unchanged or out-of-range index is ignored without a callback. On an empty wheel
        // every index is rejected and the index stays 0.
        if (index == currentItem || index < 0 || index >= itemsLayout.getChildCount()) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        showCurrentItem();
        if (changingListener != null) {
            changingListener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListener = listener;
    }

    private void showCurrentItem() {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            View item = itemsLayout.getChildAt(i);
            item.setSelected(i == currentItem);
            // Items other than the current one are drawn at 40% opacity.
            item.setAlpha(i == currentItem ? 1f : 0.4f);
        }
    }
}
