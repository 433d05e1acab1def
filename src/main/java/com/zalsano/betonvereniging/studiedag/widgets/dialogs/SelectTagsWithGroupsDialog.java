/*
 * Shows a full-screen dialog that lists the tags of one action type, sectioned by localized tag
 * group title, and reports back through SelectListener. The constructor reads colors and a title
 * and counts the tag groups for action type 62 or 66. That count then chooses the header layout
 * and the shadow color, and sets the flag passed to tagsByActionType. init() calls show(), which
 * runs onCreate() to build the list from a cursor closed in onStop(). Ticks go through
 * TagsCursorAdapter, cancel-all writes false for every tag itself, and save, cancel-all and cancel
 * each end in listener.selected().
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SelectTagsWithGroupsDialog extends ProgressDialog {

    private boolean isSaveVisible     = false;
    private TagsCursorAdapter mTagsAdapter;
    private Button            save;
    private Button cancelAll;
    private SelectListener    listener;
    private boolean           showCancelAllButton;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private int eventId;
    private int actionType;
    private String title;
    /**
     * Section title for tags with no group title, taken from the tags_without_group string
     * resource.
     */
    private String tagsWithoutGroupHeader;
    private int listHeaderColor;
    private int interactiveColor;
    private int actionBarColor;
    /**
     * Number of tag groups found in the constructor; 0 switches the list to select-tags headers
     * and a white shadow.
     */
    private int groupsCount;
    /**
     * Cursor behind mTagsAdapter, opened in onCreate() and closed in onStop().
     */
    private Cursor tagsCursor;

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {

        @Override
        public void onChanged() {
            if (!isSaveVisible) {
                isSaveVisible = true;
            }
        }
    };

    /**
     * Uses the row's localizedTagGroupTitle, so rows of one group share a header. A null or empty
     * title falls back to tagsWithoutGroupHeader, which puts all ungrouped tags under one header.
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor item) {
            String string = item.getString(item.getColumnIndex("localizedTagGroupTitle"));
            if(TextUtils.isEmpty(string)){
                string = tagsWithoutGroupHeader;
            }
            return string;
        }
    };

    /**
     * Everything onCreate() needs, including groupsCount, is set here before init() calls show(),
     * since the first show() runs onCreate().
     */
    public SelectTagsWithGroupsDialog(Context context, int theme, int actionType, SelectListener listener, int eventId, boolean showCancelAllButton) {
        super(context, theme);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = eventId;
        this.showCancelAllButton = showCancelAllButton;
        this.tagsWithoutGroupHeader = getContext().getString(R.string.tags_without_group);

        Cursor groupsCursor = null;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Both colors take the list header color for this event.
            listHeaderColor = LFUtils.getListHeaderColor(helper, eventId);
            interactiveColor = LFUtils.getListHeaderColor(helper, eventId);
            actionBarColor = LFUtils.getActionBarColor(helper);

            // Only action types 62 and 66 get a title; otherwise title stays null and the title
            // view is not made visible.
            switch (actionType) {
                case 62: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Users");
                }
                break;
                case 66: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Timeline");
                }
                break;
            }

            // The group query's last two flags say whether this is action type 62 or 66. Only the
            // row count is kept, and the finally block closes the cursor whether or not counting
            // succeeded.
            groupsCursor = helper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, actionType == 62, actionType == 66);
            groupsCount = groupsCursor.getCount();
        } finally {
            if(groupsCursor != null && !groupsCursor.isClosed()){
                groupsCursor.close();
            }
            if (helper != null) {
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

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.selected();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tags_dialog);

        PinnedSectionListView tagsList = (PinnedSectionListView) findViewById(R.id.list);
        // The shadow color follows the same groupsCount test that chooses the header layout below.
        if(groupsCount == 0){
            tagsList.setShadowColor(Color.WHITE);
        } else {
            tagsList.setShadowColor(listHeaderColor);
        }

        save = (Button) findViewById(R.id.save);
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selected();
                }
                SelectTagsWithGroupsDialog.this.dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        // Saves false for every tag id of this action type and event, then clicks save so the
        // listener is told and the dialog closes. Unlike SelectTagsDialog, it clears no second
        // action type.
        cancelAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    Set<Integer> tagsIdSet = getTagsIds(helper);
                    for (int tagId : tagsIdSet) {
                        helper.getPreparedQueries().saveTag(tagId, actionType, eventId, false);
                    }
                } finally {
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                save.performClick();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);


        tagsCursor = getCursor();
        mTagsAdapter = new TagsCursorAdapter(getContext(), tagsCursor, actionType, eventId, true, interactiveColor);
        mTagsAdapter.setListener(tagsListener);
        // groupsCount chooses the header layout, list_header_for_select_tags when there are no
        // groups and list_header otherwise. It also sets the final flag, which is true only when
        // there are no groups.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getContext(), mTagsAdapter, groupsCount == 0 ? R.layout.list_header_for_select_tags : R.layout.list_header, R.id.title, sectionizer, listHeaderColor, R.id.divider, groupsCount == 0);
        tagsList.setAdapter(sectionAdapter);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked view and the row id, narrowed to int, go to the cursor adapter.
                mTagsAdapter.clickOnItem(view, (int) id);
            }
        });


        if (!TextUtils.isEmpty(title)) {
            TextView titleTxt = (TextView) findViewById(R.id.title);
            titleTxt.setText(title);
            titleTxt.setBackgroundColor(actionBarColor);
            titleTxt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (tagsCursor != null && !tagsCursor.isClosed()) {
            tagsCursor.close();
        }
    }

    private Cursor getCursor() {
        // The sectionizer reads localizedTagGroupTitle from these rows, so that column must stay
        // in the list.
        String[] columns = new String[]{"T._id", "localizedTagsTitle", "localizedTagGroupTitle", "color"};
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(helper), -1, false, true, false, false, columns);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Passes groupsCount > 0 as the last argument, so the id set depends on whether any groups
     * were found; this relies on the constructor having set groupsCount.
     */
    private Set<Integer> getTagsIds(SQLiteDataHelper helper) {
        return helper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage, false, false, false, null, groupsCount > 0);
    }

    public interface SelectListener {

        void selected();

        void cancel();
    }
}
