/*
 * Binds sponsor rows from a cursor, with a title and an image loaded asynchronously, and fills
 * each row's location line from a database query run off the main thread. Each sponsor id without
 * a cached entry starts a SmoothLocationResolver thread, which posts its result to the handler.
 * The handler updates the row only if the row still belongs to that id, and then caches the text.
 * Later binds of the same id read the cache and skip the query.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SponsorsCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Resolved location text per sponsor id. An empty string means there are no locations and
     * hides the line; a missing entry means the text has not been resolved yet.
     */
    private final SparseArrayCompat<String> locationCache = new SparseArrayCompat<String>();
    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * adapter, which is where the TextView may be touched.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Object[] array = (Object[])msg.obj;
            TextView locations = (TextView)array[0];
            String tempLocation = (String)array[1];
            // The TextView's tag holds the sponsor id it was last bound to. If the row was
            // recycled for another sponsor in the meantime, the stale result is dropped and not
            // cached, so the next bind of that id queries again.
            if(array[2].equals(locations.getTag())) {
                if (TextUtils.isEmpty(tempLocation)) {
                    locations.setVisibility(View.GONE);
                } else {
                    locations.setVisibility(View.VISIBLE);
                    locations.setText(tempLocation);
                }
                locationCache.put(msg.what, tempLocation);
            }
        }
    };

    public SponsorsCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.sponsors_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)v.findViewById(R.id.title);
        holder.locations = (TextView)v.findViewById(R.id.sub_title);
        holder.image = (ImageView)v.findViewById(R.id.image);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // Columns are read by position, so the cursor must return title, id and image in that
        // order.
        int titleColumn = 0,
        idColumn = 1,
        imageColumn = 2;
        holder.title.setText(cursor.getString(titleColumn));
        int id = cursor.getInt(idColumn);
        // Marks the location view with the sponsor id so the handler can tell whether a result
        // still applies to this row.
        holder.locations.setTag(id);
        int image = cursor.getInt(imageColumn);
        // Reloads the image only when the recycled view is showing a different image id.
        if(holder.image.getTag() == null || (int)holder.image.getTag() != image) {
            holder.image.setImageBitmap(null);
            AsyncImageLoader.displayImage(holder.image, image);
            holder.image.setTag(image);
        }
        String tempLocation = locationCache.get(id);
        if(tempLocation != null) {
            if (TextUtils.isEmpty(tempLocation)) {
                holder.locations.setVisibility(View.GONE);
            } else {
                holder.locations.setVisibility(View.VISIBLE);
                holder.locations.setText(tempLocation);
            }
        }else {
            // Clears the previous sponsor's text while the lookup runs.
            holder.locations.setText("");
            new SmoothLocationResolver(holder.locations, id).start();
        }
    }

    private class SmoothLocationResolver extends Thread{

        private int id;
        private TextView tv;

        private SmoothLocationResolver(TextView v, int idTag){
            tv = v;
            id = idTag;
        }

        @Override
        public void run() {
            String tempLocation = getLocations(id);
            // The message's what field is the id, which the handler uses as the cache key; obj
            // carries the view, the text and the id for the recycle check.
            handler.sendMessage(handler.obtainMessage(id, new Object[]{tv, tempLocation, id}));
        }
    }

    private String getLocations(int i){
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The location text comes from the prepared query for this sponsor id in the current
            // language.
            return dbHelper.getPreparedQueries().getItemLocationsList(true, 6, Global.currentLanguage, i, false);
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private class ViewHolder{
        TextView title;
        TextView locations;
        ImageView image;
    }
}
