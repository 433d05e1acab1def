package com.zalsano.betonvereniging.studiedag.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.UserGalleryListAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.UserGalleryTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

/**
 * The photo albums of the "user_id" extra. The current user's own albums can be renamed and
 * removed in the list, and a new album can be made from the menu. The albums are fetched from the
 * server when the screen opens.
 */
public class UserGalleryListActivity extends BaseActivity {

    private int userId;
    private UserGalleryListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getIntExtra("user_id", NetworkingUtils.getCurrentUserId());
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(1006, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ListView list = (ListView) findViewById(R.id.list_view);
        list.setEmptyView(findViewById(R.id.empty_view));
        adapter = new UserGalleryListAdapter(this, getCursor(), isCurrentUser());
        list.setAdapter(adapter);

        if (isCurrentUser() && Network.isNetworkAvailable(this)) {
            new UserGalleryTask(this, UserGalleryTask.Type.GET_MY, 0, null, null, false) {
                @Override
                protected void onPostExecute(Result result) {
                    super.onPostExecute(result);
                    reload();
                }
            }.execute();
        }
    }

    private boolean isCurrentUser() {
        return userId != -1 && userId == NetworkingUtils.getCurrentUserId();
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().getUserAlbums(userId, "_id", "title");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void reload() {
        adapter.changeCursor(getCursor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isCurrentUser()) {
            getMenuInflater().inflate(R.menu.activities_gallery, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activities_action_new_album) {
            createAlbum();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the new album's title and makes the album on the server.
     */
    private void createAlbum() {
        ViewUtils.askText(this, R.string.activities_new_album, 0, new ViewUtils.OnTextListener() {
            @Override
            public void onText(String title) {
                if (!TextUtils.isEmpty(title)) {
                    new UserGalleryTask(UserGalleryListActivity.this, UserGalleryTask.Type.CREATE_ALBUM, 0, title, null, true) {
                        @Override
                        protected void onPostExecute(Result result) {
                            super.onPostExecute(result);
                            reload();
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        reload();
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
