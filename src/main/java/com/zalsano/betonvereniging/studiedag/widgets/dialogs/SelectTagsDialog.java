/*
 * Shows a full-screen dialog that lists the tags of one action type, split into sections by each
 * row's and_conditional value, and reports back through SelectListener. The constructor reads the
 * title label and colors from the database, then init() calls show(), which runs onCreate() to
 * build the list from a cursor that stays open until onStop(). Ticking rows goes through
 * TagsCursorAdapter, which is given the action type and event id, while the cancel-all button
 * writes false for every tag itself. Save, cancel-all and a cancel each end by calling
 * listener.selected().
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
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SelectTagsDialog extends ProgressDialog {

    /**
     * Set to true by tagsListener once the adapter reports a change, and never reset afterwards.
     */
    private boolean               isSaveVisible     = false;
    private TagsCursorAdapter     mTagsAdapter;
    private Button                save;
    private Button cancelAll;
    private SelectListener        listener;
    private boolean               showCancelAllButton;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    /**
     * Cursor behind mTagsAdapter, opened in onCreate() and closed in onStop(); the dialog owns it.
     */
    private Cursor mCursor;
    /**
     * Event the tags belong to; passed to the adapter and to the tag queries, except for action
     * type 27, where getTagsIds() queries with 0.
     */
    private int eventId;
    private int actionType;
    private String title;
    /**
     * List header color queried with 0, used by both the section headers and the tag adapter.
     */
    private int interactiveColor;
    private int actionBarColor;

    /**
     * Callback the adapter invokes through onChanged(); here it only flips isSaveVisible.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {

        @Override
        public void onChanged() {
            if(!isSaveVisible){
                isSaveVisible = true;
            }
        }
    };

    /**
     * Turns the integer in the row's and_conditional column into the section title, so a row
     * holding 1 lands under the title "1".
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor item) {
            return String.valueOf(item.getInt(item.getColumnIndex("and_conditional")));
        }
    };

    /**
     * Every field that onCreate() reads must be set before init(), because init() calls show() and
     * the first show() runs onCreate().
     */
    public SelectTagsDialog(Context context, int theme, int actionType, SelectListener listener, int eventId, boolean showCancelAllButton) {
        super(context, theme);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = eventId;
        this.showCancelAllButton = showCancelAllButton;

        // Each OpenHelperManager.getHelper is paired with releaseHelper in a finally block, so the
        // shared helper's use count drops even if a query throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            interactiveColor = LFUtils.getListHeaderColor(helper, 0);
            actionBarColor = LFUtils.getActionBarColor(helper);

            // Only action types 15, 27 and 29 get a title; for any other value title stays null
            // and onCreate() never makes the title view visible.
            switch (actionType) {
                case 15: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_TouristInfoA");
                }
                break;
                case 27: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Events");
                }
                break;
                case 29: {
                    title = LabelsModel.getLabel(helper, "FilterTitle_Facilities");
                }
                break;
            }
        } finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }
        init(context);
    }

    private void init(Context context) {
        // Showing here means the dialog is already created and on screen when the constructor
        // returns; the window is then stretched to fill the screen, anchored at the top.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // A cancel, such as the back key, reports through selected(), the same as save, not
        // through cancel().
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null){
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
        tagsList.setShadowColor(Color.WHITE);

        save = (Button) findViewById(R.id.save);
        // With no transformation method and the default typeface, the button text shows as written
        // rather than as the theme styles it.
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selected();
                }
                SelectTagsDialog.this.dismiss();
            }
        });

        cancelAll = (Button)findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        // Clears every tag of this action type by saving false for each id from getTagsIds(). For
        // action type 27 the same id is also cleared under 1003, matching the two sets that
        // getTagsIds() merges. Clicking save afterwards tells the listener and closes the dialog.
        cancelAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    Set<Integer> tagsIdSet = getTagsIds(helper);
                    for (int tagId : tagsIdSet) {
                        helper.getPreparedQueries().saveTag(tagId, actionType, eventId, false);
                        if(actionType == 27){
                            helper.getPreparedQueries().saveTag(tagId, 1003, eventId, false);
                        }
                    }
                } finally {
                    if(helper != null){
                        OpenHelperManager.releaseHelper();
                    }
                }
                save.performClick();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // Kept in mCursor so onStop() can close it; the adapter reads from it while the dialog is
        // shown.
        mCursor = getCursor();
        mTagsAdapter = new TagsCursorAdapter(getContext(), mCursor, actionType, eventId, true, interactiveColor);
        mTagsAdapter.setListener(tagsListener);
        // Wraps the cursor adapter so that sectionizer's titles become header rows, using the
        // list_header_for_select_tags layout in interactiveColor.
        sectionAdapter = new SimpleSectionAdapter<Cursor>(getContext(), mTagsAdapter, R.layout.list_header_for_select_tags, R.id.title, sectionizer, interactiveColor, R.id.divider, true);

        tagsList.setAdapter(sectionAdapter);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked view and the row id, narrowed to int, go to the cursor adapter,
                // which handles the tap.
                mTagsAdapter.clickOnItem(view, (int)id);
            }
        });


        // The title view is shown only when a label was found for the action type; an empty label
        // counts as missing.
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
        // The guard skips a cursor that was never opened or is already closed.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    /**
     * Looks up the tag ids first, then fetches those tags in the current language with
     * TagModel.COLUMNS; the caller owns the returned cursor, and the helper is released once the
     * query returns.
     */
    private Cursor getCursor() {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return helper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(helper), -1, true, false, false, false, TagModel.COLUMNS);
        } finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * For action type 27, merges the tag ids of 27 and 1003, both queried with event id 0 instead
     * of eventId; the HashSet keeps an id found in both only once. Other action types query their
     * own tags for eventId.
     */
    private Set<Integer> getTagsIds(SQLiteDataHelper helper) {
        Set<Integer> tagsIdSet;
        if (actionType != 27) {
            tagsIdSet =  helper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage, false, false, false, null, null);
        } else {
            tagsIdSet = new HashSet<>();
            tagsIdSet.addAll(helper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, Global.currentLanguage, false, false, false, null, null));
            tagsIdSet.addAll(helper.getPreparedQueries().tagsByActionType(1003, null, null, 0, Global.currentLanguage, false, false, false, null, null));
        }
        return tagsIdSet;
    }

    public interface SelectListener {

        void selected();

        void cancel();
    }
}
