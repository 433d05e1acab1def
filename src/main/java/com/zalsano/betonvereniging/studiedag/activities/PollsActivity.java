/*
 * Lists polls as two-line rows, title over description, from a cursor that getCursor reads for the
 * event, or for the series when one is given. A tap opens PollActivity with the poll id, the event
 * id and the current title under request code 10001, and the list reloads its cursor when that
 * screen returns. The adapter holds the current cursor. changeCursor closes the old one on each
 * reload, and onDestroy passes null so the last one is closed too.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

/**
 * The polls of the "event_id" extra, or of the series in the "seriesId" extra. A poll opens in
 * PollActivity.
 */
public class PollsActivity extends BaseActivity {

    /**
     * CursorAdapter needs an _id column; its value becomes the row id handed to the click
     * listener.
     */
    private static final String[] COLUMNS = {"L._id AS _id", "title", "description"};

    private int eventId;
    private int seriesId;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventId = getIntent().getIntExtra("event_id", 0);
        // -1 when no series is given; getCursor passes it through unchanged.
        seriesId = getIntent().getIntExtra("seriesId", -1);
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(39, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ListView list = (ListView) findViewById(R.id.list_view);
        // The empty view appears while the cursor has no rows.
        list.setEmptyView(findViewById(R.id.empty_view));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, getCursor(),
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the poll's _id column. The title goes along so PollActivity can skip
                // its own title lookup.
                startActivityForResult(new Intent(PollsActivity.this, PollActivity.class)
                        .putExtra("id", (int) id)
                        .putExtra("event_id", eventId)
                        .putExtra("title", getTitle().toString()), 10001);
            }
        });
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private Cursor getCursor() {
        // Only the query runs inside try; the returned cursor goes to the adapter, which closes it
        // when it is replaced.
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, seriesId, -1, null, false, false,
                    false, eventId, COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from request 10001 reloads, whatever its result; other requests reload only
        // when they report an update or a removal.
        if (requestCode == 10001 || isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
        adapter.changeCursor(getCursor());
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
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
