/*
 * Lists the auction lots in the current language through a loader. onCreate settles the title,
 * binds a SimpleCursorAdapter to the list and starts the loader; onCreateLoader queries
 * getAuctions, and onLoadFinished hands the cursor to the adapter. An updated or removed result
 * from a details screen, or a successful diff update, leads to onPerformDiffUpdatedResult, which
 * restarts the loader so the list is queried again.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.loaders.CommonCursorLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The auction lots by title, each with the exhibitor or facility that offers it. A tap opens the
 * lot's details.
 */
public class AuctionsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used both to start and to restart the loader, so a restart replaces the loader that
     * initLoader created.
     */
    private static final int LOADER_ID = 9;

    /**
     * The offering exhibitor's title, or the facility's when there is no exhibitor.
     */
    private static final String[] COLUMNS = {
            "A._id",
            "ALOC.localizedAuctionTitle",
            "IFNULL(ELOC.title, FLOC.localizedFacilityTitle) AS offeredBy"};

    /**
     * Comes from the intent, or from the module's look-and-feel title when the intent has none,
     * and is handed on to each opened lot.
     */
    private String title;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(9, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        // The from names match COLUMNS' result names, the second by its alias offeredBy, and A._id
        // supplies the _id the adapter needs. The cursor starts null; with flag 0 reloads come
        // only from restarting the loader.
        adapter = new SimpleCursorAdapter(this, R.layout.hosts_auction_row, null,
                new String[]{"localizedAuctionTitle", "offeredBy"},
                new int[]{R.id.hosts_title, R.id.hosts_subtitle}, 0);
        ListView listView = (ListView) findViewById(R.id.hosts_list);
        listView.setEmptyView(findViewById(R.id.hosts_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the lot's _id, cast to int as the id extra is put as an int
                // elsewhere; request code 10001 routes the answer to onActivityResult.
                startActivityForResult(new Intent(AuctionsActivity.this, AuctionDetails.class)
                        .putExtra("id", (int) id)
                        .putExtra("title", title), 10001);
            }
        });
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CommonCursorLoader(this, args, new CommonCursorLoader.CursorLoaderWorker() {
            @Override
            public Cursor loadCursor(Context context, Bundle args) {
                // The worker takes and releases its own helper; the returned cursor stays readable
                // because the screen keeps its own helper open for its whole life.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // Global.currentLanguage is read on each load, so a restarted loader uses the
                    // language current at that moment.
                    return dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, null, null, null, COLUMNS);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursors and closes the one it replaces.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks return false for a null intent, so a child that ends without a result causes
        // no reload.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Unlike initLoader, restartLoader throws away the old loader and queries again.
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
