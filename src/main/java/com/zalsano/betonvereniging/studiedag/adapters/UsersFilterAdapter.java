/*
 * Shows one check box row per users filter entry and toggles entries when clicked. getView binds
 * each model's checked state and title, then tags the row with the title and its view wrapper.
 * clickOnItem reads that title back and finds the first model whose title matches ignoring case.
 * It then flips that model's flag and the row's check box, and notifies the optional listener. The
 * checked state lives in the models, so it survives row recycling.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UsersFilterModel;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter is used to show item's check boxes for the users filter
 */
public class UsersFilterAdapter extends ArrayAdapter<UsersFilterModel> {

    private Listener listener;
    private final List<UsersFilterModel> list;
    /**
     * Reassigned on each getView call, so it only ever holds the wrapper of the last row bound.
     */
    private MessageBoardTagsWrapper wrapper = null;
    private LayoutInflater inflater = null;
    private ArrayList<Integer> savedTags = new ArrayList<>();
    private int interactiveColor;

    public UsersFilterAdapter(Context context, List<UsersFilterModel> list, int color) {
        super(context, R.layout.users_filter_row, list);
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.interactiveColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.users_filter_row, parent, false);
            wrapper = new MessageBoardTagsWrapper(convertView);
            convertView.setTag(wrapper);
        } else {
            // Read from the R.id.view key, which the end of this method sets on every row it
            // binds.
            wrapper = (MessageBoardTagsWrapper) convertView.getTag(R.id.view);
        }
        UsersFilterModel model = list.get(position);
        wrapper.getCheckbox().setChecked(model.isChecked());
        ViewUtils.initCheckBox(wrapper.getCheckbox(), interactiveColor);
        wrapper.getTags().setText(model.getTitle());
        // The title tag lets clickOnItem find the model without knowing the row's position.
        convertView.setTag(R.id.id, model.getTitle());
        convertView.setTag(R.id.view, wrapper);
        return convertView;
    }

    /**
     * Expects a row bound by getView; a row without the title tag yields the text "null", which
     * matches only a title spelled that way.
     */
    public void clickOnItem(View view) {

        String title = String.valueOf(view.getTag(R.id.id));
        UsersFilterModel model = null;
        for (UsersFilterModel tempTag : list) {
            // Matching ignores case, so two titles that differ only in case both resolve to the
            // first one.
            if (tempTag.getTitle().equalsIgnoreCase(title)) {
                model = tempTag;
                break;
            }
        }
        if (model != null) {
            // The model is toggled first, and the check box and listener then report the new
            // value.
            model.setChecked(!model.isChecked());
            ((CheckBox) view.findViewById(R.id.check)).setChecked(model.isChecked());
            if (listener != null) {
                listener.onChecked(model.isChecked(), title);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the title view and check box lazily on first use and caches them.
     */
    class MessageBoardTagsWrapper {

        private View base;
        private TextView tag;
        private CheckBox checker;

        public MessageBoardTagsWrapper(View base) {
            this.base = base;
        }


        public TextView getTags() {
            if (tag == null) {
                tag = (TextView) base.findViewById(R.id.title);
            }
            return (tag);
        }

        public CheckBox getCheckbox() {
            if (checker == null) {
                checker = (CheckBox) base.findViewById(R.id.check);
            }
            return (checker);
        }

    }

    /**
     * Receives the new checked state and the title of the entry that was toggled.
     */
    public interface Listener {
        void onChecked(boolean isChecked, String sheetTitle);
    }

}
