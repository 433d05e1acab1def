/*
 * Shows a full-screen dialog for picking tags out of a given id set and hands the picked ids to
 * SelectListener. Unlike the cursor-based dialogs, the constructor loads the tags into a TagModel
 * list, localizes and sorts it, and marks the ones in selectedTags as checked. init() then calls
 * show(), which runs onCreate() to build the sectioned list over that list. Save and a cancel both
 * pass the ids of the checked models, while cancel-all passes null.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.TagsAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.LocalizationUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectTagsForFloorsDialog extends ProgressDialog {

    /**
     * Tag models loaded in the constructor; the adapter is built over them and
     * returnSelectedTags() reads their checked flags. After a caught SQLException it is at worst
     * an empty list.
     */
    private List<TagModel> tags;
    private SimpleSectionAdapter<TagModel> sectionAdapter;
    private Button save;
    private Button cancelAll;
    private SelectListener        listener;
    private boolean               showCancelAllButton;
    private String title;

    /**
     * Sections by the boolean isAndConditional(), so the section titles are "true" or "false".
     */
    private Sectionizer<TagModel> sectionizer = new Sectionizer<TagModel>() {
        @Override
        public String getSectionTitleForItem(TagModel item) {
            return String.valueOf(item.isAndConditional());
        }
    };
    private int interactiveColor;
    private int actionBarColor;

    /**
     * tagsIds is the pool to show and selectedTags holds the ids to pre-check, while actionType
     * only chooses the title. Fields that onCreate() reads must be set before init() calls show().
     */
    public SelectTagsForFloorsDialog(Context context, int theme, int actionType, HashSet<Integer> tagsIds, HashSet<Integer> selectedTags, SelectListener listener, boolean showCancelAllButton) {

        super(context, theme);
        this.listener = listener;
        this.showCancelAllButton = showCancelAllButton;

        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // the ids are joined into one raw value list for the IN clause
            tags = helper.getTagsDAO().queryBuilder().where().in("_id", TextUtils.join(", ", tagsIds)).query();
            LocalizationUtils.filter(tags);
            // Sorted with a comparator built from BY_ORDER and then BY_TITLE before the adapter
            // sees the list, so rows appear in that order.
            Collections.sort(tags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));

            // With a null or empty selectedTags the models keep the checked state they were loaded
            // with. Otherwise each one is checked exactly when its id is in the set, so unlisted
            // tags become unchecked.
            if(selectedTags != null && !selectedTags.isEmpty()){
                for (TagModel tag : tags) {
                    tag.setChecked(selectedTags.contains(tag.getId()));
                }
            }

            interactiveColor = LFUtils.getListHeaderColor(helper, 0);
            actionBarColor = LFUtils.getActionBarColor(helper);

            // Only action types 3 and 29 get a floor title; any other value leaves title null and
            // the title view is not made visible.
            switch (actionType) {
                case 3: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Floors");
                }
                break;
                case 29: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Floors_For_Facility");
                }
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (tags == null) {
                tags = new ArrayList<>();
            }
        } finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
    }

    private void init(Context context) {
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Cancelling still reports the current checks, the same as save.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnSelectedTags();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tags_dialog);

        PinnedSectionListView s = (PinnedSectionListView)findViewById(R.id.list);
        s.setShadowColor(Color.WHITE);

        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                returnSelectedTags();

                SelectTagsForFloorsDialog.this.dismiss();
            }
        });

        cancelAll = (Button)findViewById(R.id.cancel_all);
        // Passes null rather than a set, so the listener gets no ids at all; save with nothing
        // checked passes an empty set instead.
        cancelAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.selected(null);
                }
                dismiss();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // The adapter is built over tags, and its clickOnItem(view) handles a tap on a row.
        final TagsAdapter adapter = new TagsAdapter(getContext(), tags, true, 0, interactiveColor);
        sectionAdapter = new SimpleSectionAdapter<TagModel>(getContext(), adapter, R.layout.list_header_for_select_tags, R.id.title, sectionizer, interactiveColor, R.id.divider, true);
        s.setAdapter(sectionAdapter);
        s.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.clickOnItem(view);
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView titleTxt = (TextView) findViewById(R.id.title);
            titleTxt.setText(title);
            titleTxt.setBackgroundColor(actionBarColor);
            titleTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects the ids of the models whose checked flag is set: with tags 4, 7 and 9, of which 4
     * and 9 are checked, the listener gets {4, 9}. Nothing is built when there is no listener.
     */
    private void returnSelectedTags() {
        if(listener != null){
            HashSet<Integer> selectedTagsIds = new HashSet<>();
            for (TagModel tag : tags) {
                if(tag.isChecked()){
                    selectedTagsIds.add(tag.getId());
                }
            }

            listener.selected(selectedTagsIds);
        }
    }

    public interface SelectListener {

        void selected(HashSet<Integer> selectedTagsIds);

        void cancel();
    }
}
