/*
 * ArrayAdapter over a mixed list of BaseLocalizableModel items. getView reuses convertView when
 * the list offers one and binds each row's title and image.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;

import java.util.List;

/**
 * Items of any module as one plain list: each row shows the item's image and localized title.
 */
public class PrettyModelAdapter extends ArrayAdapter<BaseLocalizableModel> {

    private LayoutInflater inflater;

    public PrettyModelAdapter(Context context, List<BaseLocalizableModel> list) {
        super(context, R.layout.pretty_model_list_row, list);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Reports the model's own id instead of the position, so item-click callbacks receive that
        // id; hasStableIds stays at ArrayAdapter's default.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.pretty_model_list_row, parent, false);
        }
        BaseLocalizableModel model = getItem(position);
        ((TextView) v.findViewById(R.id.title)).setText(model.getTitle());
        ListRowUtils.bindImage((ImageView) v.findViewById(R.id.image), model.getImageId());
        return v;
    }
}
