/*
 * Supplies a fixed array of strings to the wheel widget. The base class inflates
 * spinner_wheel_item rows, and getItem then writes each row's title directly from the array.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.widgets.spinnerwheel.AbstractWheelTextAdapter;

public class SpinnerWheelAdapter extends AbstractWheelTextAdapter {

    private String[] data;

    public SpinnerWheelAdapter(Context context, String[] items) {
        super(context, R.layout.spinner_wheel_item, 0);
        data = items;
        setItemTextResource(R.id.title);
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);
        ((TextView)view.findViewById(R.id.title)).setText(data[index]);
        return view;
    }

    @Override
    public int getItemsCount() {
        // A null array is reported as zero items.
        return data != null ? data.length : 0;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Returns an empty string because getItem already sets the title text itself.
        return "";
    }
}
