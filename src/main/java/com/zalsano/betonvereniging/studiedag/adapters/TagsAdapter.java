/*
 * Shows a list of TagModel entries as checkbox rows and toggles them when tapped. When actionType
 * is 1005, the checked state is read from and saved to the database through isSaved and setIsSaved
 * with event 0; otherwise the model's own checked flag is used. For actionType 27, both its own
 * record and the 1003 record are read and written, and a tag counts as saved if either is set. The
 * host calls clickOnItem with a row view produced by getView, which depends on the id tag that
 * getView sets.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagModel> {

    public interface TagsListener{
        public void onChanged();
    }

    private LayoutInflater inflater = null;
    private final List<TagModel> list;
    /**
     * Holds the wrapper of the row bound most recently; it is reassigned on every getView call.
     */
    private MessageBoardTagsWrapper wrapper = null;
    private TagsListener listener;
    private int actionType,
    interactiveColor;
    private boolean newTypeOfTags,
    colorVisible;

    public TagsAdapter(Context context, final List<TagModel> list, boolean boolNewTypeOfTags, int type, int color) {
        super(context, boolNewTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, list);
        newTypeOfTags = boolNewTypeOfTags;
        inflater = LayoutInflater.from(context);
        this.list = list;
        actionType = type;
        interactiveColor = color;
        colorVisible = false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
            // A new row's wrapper is also stored under R.id.view at the end of this method, which
            // is the key used to read it back from recycled rows.
            wrapper = new MessageBoardTagsWrapper(vi);
            vi.setTag(wrapper);
        } else {
            wrapper = (MessageBoardTagsWrapper) vi.getTag(R.id.view);
        }
        final TagModel tag = list.get(position);
        ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);
        // In 1005 mode the database decides the checkbox, which costs one query per bound row.
        if (actionType == 1005) {
            wrapper.getCheckbox().setChecked(isSaved(tag.getId()));
        } else {
            wrapper.getCheckbox().setChecked(tag.isChecked());
        }
        if(colorVisible){
            wrapper.getColor().setVisibility(View.VISIBLE);
            GradientDrawable shape = (GradientDrawable) wrapper.getColor().getBackground();
            // Color.parseColor throws IllegalArgumentException if the tag's color string is not in
            // a recognized format.
            shape.setColor(Color.parseColor(tag.getColor()));
        }
        wrapper.getTags().setText(tag.getTitle());
        // The tag id lets clickOnItem find the model behind a tapped row.
        vi.setTag(R.id.id, Integer.valueOf(tag.getId()));
        vi.setTag(R.id.view, wrapper);
        return vi;
    }

    public void clickOnItem(View view) {
        int id = (int)view.getTag(R.id.id);
        TagModel tag = null;
        // Linear search by id: with duplicate ids the first match wins, and an unknown id leaves
        // everything unchanged.
        for (TagModel t : list) {
            if (t.getId() == id) {
                tag = t;
                break;
            }
        }
        if (tag != null) {
            // The new state is the inverse of the stored state in 1005 mode and of the model flag
            // otherwise; in both cases it is written onto the model.
            tag.setChecked(!(actionType == 1005 ? isSaved(id) : tag.isChecked()));
            ((CheckBox)view.findViewById(R.id.check)).setChecked(tag.isChecked());
            if (listener != null) {
                // The listener runs before the database write in 1005 mode, so it sees the model
                // already updated but not yet the stored value.
                listener.onChanged();
            }
            if (actionType == 1005) {
                setIsSaved(id, tag.isChecked());
            }
        }
    }

    /**
     * Looks up each child view on first use and keeps it, so later calls on a recycled row skip
     * findViewById.
     */
    private class MessageBoardTagsWrapper{

        private CheckBox checker;
        private TextView tag;
        private View view;
        private View color;

        private MessageBoardTagsWrapper(View v){
            view = v;
        }

        public TextView getTags() {
            if(tag == null){
                tag = (TextView)view.findViewById(R.id.title);
            }
            return tag;
        }

        public CheckBox getCheckbox(){
            if(checker == null){
                checker = (CheckBox)view.findViewById(R.id.check);
            }
            return checker;
        }

        public View getColor(){
            if(color == null){
                color = view.findViewById(R.id.circle);
            }
            return color;
        }
    }

    private boolean isSaved(int i){
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            if(actionType != 27) {
                return dbHelper.getPreparedQueries().isTagSaved(i, actionType, 0);
            }else {
                // Either record being set counts as saved.
                if(dbHelper.getPreparedQueries().isTagSaved(i, actionType, 0) || dbHelper.getPreparedQueries().isTagSaved(i, 1003, 0)){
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
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            dbHelper.getPreparedQueries().saveTag(i, actionType, 0, b);
            // Writes the 1003 record too, keeping it in step with the 27 record so that isSaved
            // gives a consistent answer.
            if(actionType == 27){
                dbHelper.getPreparedQueries().saveTag(i, 1003, 0, b);
            }
        } finally {
            if(dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public void setListener(TagsListener l){
        listener = l;
    }
}
