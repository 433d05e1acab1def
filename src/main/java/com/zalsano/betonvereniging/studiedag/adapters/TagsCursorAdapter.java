/*
 * Binds tag rows from a cursor as checkboxes whose state always lives in the database, scoped to
 * the actionType and eventId given at construction. clickOnItem flips the stored value, reads it
 * back to set the checkbox, and then notifies the listener. For actionType 27, both its own record
 * and the 1003 record are read and written, and a tag counts as saved if either is set.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TagsCursorAdapter extends CursorAdapter {

    public interface TagsListener{
        public void onChanged();
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * eventId is passed to every isTagSaved and saveTag call, so the saved state is kept
     * separately for each event.
     */
    private int actionType, eventId, interactiveColor;
    private TagsListener listener;
    private boolean newTypeOfTags, colorVisible;


    public TagsCursorAdapter(Context context, Cursor c, int type, int event, boolean b, int color) {
        super(context, c, true);
        this.context = context;
        actionType = type;
        eventId = event;
        this.inflater = LayoutInflater.from(context);
        newTypeOfTags = b;
        interactiveColor = color;
        colorVisible = false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View vi = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
        ViewHolder holder = new ViewHolder();
        vi.setTag(holder);
        holder.tag = (TextView)vi.findViewById(R.id.title);
        holder.checker = (CheckBox)vi.findViewById(R.id.check);
        holder.color = vi.findViewById(R.id.circle);
        // The checkbox is styled once when the row is created, not on every bind.
        ViewUtils.initCheckBox(holder.checker, interactiveColor);

        return vi;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Title and id are read by column name; the "color" column is looked up only when colors
        // are shown.
        int tagColumn = cursor.getColumnIndex("localizedTagsTitle"),
        idColumn = cursor.getColumnIndex("_id");
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.tag.setText(cursor.getString(tagColumn));
        // One database lookup per bound row decides the checkbox.
        holder.checker.setChecked(isSaved(cursor.getInt(idColumn)));
        if(colorVisible){
            holder.color.setVisibility(View.VISIBLE);
            GradientDrawable shape = (GradientDrawable) holder.color.getBackground();
            // parseColor throws IllegalArgumentException on a color string it does not recognize.
            shape.setColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("color"))));
        }
    }

    public void clickOnItem(View view, int id){
        // Reads the current value and writes its inverse, then reads again so the checkbox shows
        // what was actually stored.
        setIsSaved(id, !isSaved(id));
        CheckBox checker = ((CheckBox)view.findViewById(R.id.check));
        checker.setChecked(isSaved(id));
        if(listener != null){
            listener.onChanged();
        }
    }

    public void setListener(TagsListener l){
        listener = l;
    }

    private boolean isSaved(int i){
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            if(actionType != 27) {
                return dbHelper.getPreparedQueries().isTagSaved(i, actionType, eventId);
            }else {
                // For 27, either record being set counts as saved.
                if(dbHelper.getPreparedQueries().isTagSaved(i, actionType, eventId) || dbHelper.getPreparedQueries().isTagSaved(i, 1003, eventId)){
                    return true;
                }else return false;
            }
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private void setIsSaved(int i, boolean b){
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            dbHelper.getPreparedQueries().saveTag(i, actionType, eventId, b);
            if(actionType == 27){
                // Writes the 1003 record too, so both records stay in step.
                dbHelper.getPreparedQueries().saveTag(i, 1003, eventId, b);
            }
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private class ViewHolder{
        private CheckBox checker;
        private TextView tag;
        private View color;
    }
}
