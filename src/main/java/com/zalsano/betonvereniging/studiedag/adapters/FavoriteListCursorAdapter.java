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
import com.zalsano.betonvereniging.studiedag.widgets.StarView;

/**
 * Lists whose rows show a title, a subtitle, an image (the image column) and a favorite star: the
 * row is built here and its star and image bound; the subclass binds the rest and sets the star's
 * FavoriteStar in its constructor.
 */
public abstract class FavoriteListCursorAdapter extends CursorAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected FavoriteStar<?> favoriteStar;
    private int layoutId;

    /**
     * When listenerType is given, the context must implement it, otherwise this throws
     * IllegalArgumentException.
     */
    protected FavoriteListCursorAdapter(Context context, Cursor c, int layoutId, Class<?> listenerType) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        if (listenerType != null && !listenerType.isInstance(context)) {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }
    }

    /**
     * The holder of a new row; rows with more views return a subclass with those looked up.
     */
    protected RowHolder newHolder(View v) {
        return new RowHolder();
    }

    /**
     * Binds the row's title, subtitle and any views of its own.
     */
    protected abstract void bindRow(RowHolder holder, Cursor cursor);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(layoutId, parent, false);
        RowHolder holder = newHolder(v);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.favorite = (StarView) v.findViewById(R.id.favorite);
        holder.favorite.setOnClickListener(favoriteStar.onClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RowHolder holder = (RowHolder) view.getTag();
        bindRow(holder, cursor);
        favoriteStar.bind(holder.favorite, holder, cursor);
        ListRowUtils.bindImage(holder.image, cursor.getInt(cursor.getColumnIndex("image")));
    }

    protected static class RowHolder {
        TextView title;
        TextView subTitle;
        ImageView image;
        StarView favorite;
    }
}
