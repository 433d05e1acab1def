/*
 * Loads the event's tags for one action type into a pinned, sectioned list. A tap hands the row to
 * TagsCursorAdapter.clickOnItem. Clear-all stores every tag of that action type as unselected,
 * then swaps in a fresh cursor. Save only closes the screen. Each query takes the database helper
 * and releases it in a finally block. The adapter's cursor is detached in onDestroy.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.TagsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;

import java.util.Set;

/**
 * Full-screen tag picker for the module of the "action_type" extra within the "event_id" extra,
 * optionally for one tag group ("group_id"). Each tap saves or clears the tag's selection at once;
 * leaving the screen, by save or by back, reports RESULT_OK so the caller reloads its filter.
 */
public class SelectTagsActivity extends BaseActivity {

    /**
     * The module whose tags are shown, from the extra with a default of 1. Both tag queries and
     * saveTag use it, and the value 1 also sets one flag of tagsByActionType.
     */
    private int actionType;
    private int eventId;
    private int groupId;
    private TagsCursorAdapter tagsAdapter;
    /**
     * Wraps tagsAdapter and inserts the section header rows; it is notified after the cursor is
     * swapped so the headers are rebuilt.
     */
    private SimpleSectionAdapter<Cursor> sectionAdapter;

    /**
     * Tags are grouped by their and_conditional value, as in SelectTagsDialog.
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {
        @Override
        public String getSectionTitleForItem(Cursor item) {
            // Rows whose and_conditional values are equal get the same title string; for example,
            // 0 becomes "0".
            return String.valueOf(item.getInt(item.getColumnIndex("and_conditional")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionType = getIntent().getIntExtra("action_type", 1);
        eventId = getIntent().getIntExtra("event_id", 0);
        groupId = getIntent().getIntExtra("group_id", -1);
        // The result is set before anything else, so every way of leaving (save, back or after
        // clear-all) reports RESULT_OK without further calls.
        setResult(RESULT_OK);

        int headerColor;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // The header colour is read while the helper is held, and the same colour is passed to
            // both adapters below so rows and headers match.
            headerColor = LFUtils.getListHeaderColor(dbHelper, eventId);
            // The title of the home screen's tags button (look-and-feel 103) names the filter.
            LFModel tagsModel = dbHelper.getLooknFeelDAO().queryForId(103);
            setTitle(tagsModel != null ? tagsModel.getTitle() : LFUtils.getTitle(actionType, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        PinnedSectionListView tagsList = (PinnedSectionListView) findViewById(R.id.list);
        tagsList.setShadowColor(Color.WHITE);
        tagsAdapter = new TagsCursorAdapter(this, getCursor(), actionType, eventId, true, headerColor);
        sectionAdapter = new SimpleSectionAdapter<Cursor>(this, tagsAdapter, R.layout.list_header_for_select_tags,
                R.id.title, sectionizer, headerColor, R.id.divider, true);
        tagsList.setAdapter(sectionAdapter);
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the section adapter and is narrowed to int for clickOnItem.
                tagsAdapter.clickOnItem(view, (int) id);
            }
        });

        Button save = (Button) findViewById(R.id.save);
        // Removing the transformation method drops the button style's all-caps text, so the label
        // shows as written. The default typeface replaces the style's font.
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are already stored on each tap, so saving only needs to finish.
                finish();
            }
        });
        Button cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDataHelper dbHelper = getHelperInternal(SelectTagsActivity.this);
                try {
                    // Clears every tag id the event has for this action type, not only those of
                    // groupId, so tags hidden by the group filter are cleared too.
                    for (int tagId : getTagsIds(dbHelper)) {
                        dbHelper.getPreparedQueries().saveTag(tagId, actionType, eventId, false);
                    }
                } finally {
                    if (dbHelper != null) {
                        releaseHelperInternal();
                    }
                }
                // Queries again so the rows show the cleared state; the section adapter is then
                // notified because it holds the section positions.
                tagsAdapter.changeCursor(getCursor());
                sectionAdapter.notifyDataSetChanged();
            }
        });
        // The layout's own title row is hidden; the screen title comes from setTitle in onCreate.
        findViewById(R.id.title).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // tagsAdapter is null if onCreate stopped before creating it; otherwise its cursor is
        // detached here.
        if (tagsAdapter != null) {
            tagsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * All tag ids for actionType in eventId and the current language. It uses the caller's helper
     * and does not release it, so it must run while that helper is held.
     */
    private Set<Integer> getTagsIds(SQLiteDataHelper dbHelper) {
        return dbHelper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId, Global.currentLanguage,
                false, false, actionType == 1, null, null);
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            // Narrows those ids to groupId and returns the TagModel columns. The cursor outlives
            // this call and is owned by tagsAdapter from then on.
            return dbHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(dbHelper), groupId,
                    true, false, false, false, TagModel.COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.select_tags_dialog;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
