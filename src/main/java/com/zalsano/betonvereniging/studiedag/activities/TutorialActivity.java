package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.ContentListCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.loaders.CommonCursorLoader;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The tutorial: its content pages as content list rows. A tap opens the page; a tutorial of one
 * page opens that page at once, in place of this screen.
 */
public class TutorialActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 67;

    /**
     * The columns ContentListCursorAdapter binds. _id is in both joined tables, so it is qualified.
     */
    private static final String[] COLUMNS = {"Contentlist._id", "image", "localized_title", "content_type", "content"};

    private String title;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(67, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        listView = (ListView) findViewById(R.id.hosts_list);
        listView.setEmptyView(findViewById(R.id.hosts_empty));
        listView.setDivider(null);
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * The tutorial holds content pages only; content is the page id.
     */
    private ContentListCursorAdapter.OnContentClickListener onContentClickListener = new ContentListCursorAdapter.OnContentClickListener() {
        @Override
        public void onClick(int contentType, String content, String itemTitle) {
            ActivityUnits.showContentPageById(TutorialActivity.this, Integer.valueOf(content), title);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CommonCursorLoader(this, args, new CommonCursorLoader.CursorLoaderWorker() {
            @Override
            public Cursor loadCursor(Context context, Bundle args) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    return dbHelper.getPreparedQueries().tutorialContentListItems(Global.currentLanguage, COLUMNS);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // Later loads only swap the cursor of the adapter made by the first one.
        if (listView.getAdapter() != null) {
            ((ContentListCursorAdapter) listView.getAdapter()).swapCursor(result);
        } else if (result != null) {
            listView.setAdapter(new ContentListCursorAdapter(this, result, R.layout.content_list_row, onContentClickListener));
            if (result.getCount() == 1) {
                result.moveToFirst();
                onContentClickListener.onClick(result.getInt(result.getColumnIndex("content_type")),
                        result.getString(result.getColumnIndex("content")),
                        result.getString(result.getColumnIndex("localized_title")));
                finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (listView.getAdapter() != null) {
            ((ContentListCursorAdapter) listView.getAdapter()).swapCursor(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public int getContentViewId() {
        return R.layout.hosts_list_activity;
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
}
