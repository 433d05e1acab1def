package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.UserGalleryListAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.UserGalleryTask;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

/**
 * The photo albums of the "user_id" extra. The current user's own albums can be renamed and
 * removed in the list, and a new album can be made from the menu. The albums are fetched from the
 * server when the screen opens. A tap on an album shows its images; the menu also shows the images
 * that other users shared.
 */
public class UserGalleryListActivity extends BaseActivity implements UpdateInterface {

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
        adapter.setUpdateInterface(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(UserGalleryListActivity.this, UserGalleryActivity.class)
                        .putExtra("album_id", (int) id)
                        .putExtra("title", ((TextView) view.findViewById(R.id.title)).getText().toString()));
            }
        });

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
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * An album was renamed or removed in the list.
     */
    @Override
    public void update() {
        reload();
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
        if (item.getItemId() == R.id.activities_action_shared_gallery) {
            startActivity(new Intent(this, UserGalleryActivity.class).putExtra("title", getString(R.string.gallery_shared)));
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
