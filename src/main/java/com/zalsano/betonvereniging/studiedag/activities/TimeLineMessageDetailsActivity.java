package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.adapters.TimeLineCursorAdapter;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.TimeLineMenuInterface;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.GetTimeLineMessageDetailsTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendTimeLineReactionTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One timeline message, by the "id" and "event_id" extras, with its reactions. The message row
 * offers cheers and the item menu as in the timeline; reactions can be flagged, edited or deleted
 * through their menu, and a new reaction can be posted.
 */
public class TimeLineMessageDetailsActivity extends BaseActivity {

    private static final String[] REACTION_COLUMNS = {"T._id AS _id", "T.message AS message", "T.postedAt AS postedAt",
            "T.user_id AS user_id", "U.full_name AS full_name", "U.first_name AS first_name", "U.last_name AS last_name",
            "U.name_insertion AS name_insertion", "U.image AS user_image"};

    private int id;
    private int eventId;
    private String title;

    private FrameLayout messageContainer;
    private TimeLineCursorAdapter messageAdapter;
    private DataSetObserver messageObserver;
    private ReactionsAdapter reactionsAdapter;
    private EditText reactionText;
    /**
     * The reaction being edited, or -1 while the field holds a new reaction.
     */
    private int editedReactionId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", 0);
        eventId = getIntent().getIntExtra("event_id", 0);
        title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(66, dbHelper);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ListView list = (ListView) findViewById(R.id.timeline_message_list);
        messageContainer = new FrameLayout(this);
        list.addHeaderView(messageContainer, null, false);
        reactionsAdapter = new ReactionsAdapter(this, getReactionsCursor());
        list.setAdapter(reactionsAdapter);

        messageAdapter = new TimeLineCursorAdapter(this, getMessageCursor(), title, userLoggedInListener, eventId);
        // Cheers, flags and deletes change the message's row; the header follows it, and a deleted
        // message closes the screen.
        messageObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                bindMessage();
            }

            @Override
            public void onInvalidated() {
                bindMessage();
            }
        };
        messageAdapter.registerDataSetObserver(messageObserver);
        bindMessage();

        reactionText = (EditText) findViewById(R.id.timeline_reaction_text);
        findViewById(R.id.timeline_reaction_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReactionAfterLogin();
            }
        });

        // The stored reactions show at once; the server's current ones follow.
        if (Network.isNetworkAvailable(this)) {
            new GetTimeLineMessageDetailsTask(this, false, id, eventId) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        reload();
                    }
                }
            }.execute();
        }
    }

    private Cursor getMessageCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Set<Integer> ids = new HashSet<>();
            ids.add(id);
            return dbHelper.getPreparedQueries().getTimeLineMessages(NetworkingUtils.getCurrentUserId(), false, false,
                    ids, null, eventId, TimeLineCursorAdapter.COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private Cursor getReactionsCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            return dbHelper.getPreparedQueries().getTimeLineMessageReacties(id, REACTION_COLUMNS);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Shows the message's row from the message adapter, or closes the screen when the message is
     * gone.
     */
    private void bindMessage() {
        Cursor cursor = messageAdapter.getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            if (!isFinishing()) {
                CancelableSnackBar.make(getView(), this, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                setResultRemoved();
                finish();
            }
            return;
        }
        messageContainer.removeAllViews();
        messageContainer.addView(messageAdapter.getView(0, null, messageContainer));
    }

    private void reload() {
        messageAdapter.changeCursor(getMessageCursor());
        reactionsAdapter.changeCursor(getReactionsCursor());
        setResultUpdated();
    }

    /**
     * Reactions need an external login, asked for first when missing.
     */
    private void sendReactionAfterLogin() {
        final String text = reactionText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            CancelableSnackBar.make(getView(), this, R.string.message_body_empty, Snackbar.LENGTH_SHORT).show();
        } else if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
        } else if (Settings.get().getBoolean("externallyLoggedIn")) {
            sendReaction(text);
        } else {
            ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance();
            dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                @Override
                public void onSuccess(int userId) {
                    Settings.get().putBoolean("externallyLoggedIn", true);
                    sendReaction(text);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
        }
    }

    private void sendReaction(String text) {
        new SendTimeLineReactionTask(this, editedReactionId, text, id, eventId) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    editedReactionId = -1;
                    reactionText.setText(null);
                    ViewUtils.hideSoftKeyboard(TimeLineMessageDetailsActivity.this);
                    reload();
                } else {
                    CancelableSnackBar.make(getView(), TimeLineMessageDetailsActivity.this, R.string.unknown_error, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            reload();
        }
    };

    /**
     * Menu of one reaction: flag and delete reload the reactions, edit opens the reaction in the
     * editor.
     */
    private TimeLineMenuInterface reactionMenu = new TimeLineMenuInterface() {
        @Override
        public void flag() {
            reload();
        }

        @Override
        public void edit(int reactionId) {
            // The reaction's text goes into the field; sending it replaces the reaction.
            Cursor cursor = reactionsAdapter.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("_id")) == reactionId) {
                        editedReactionId = reactionId;
                        reactionText.setText(cursor.getString(cursor.getColumnIndex("message")));
                        reactionText.requestFocus();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }

        @Override
        public void delete(int reactionId) {
            reload();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 || isResultUpdated(data) || isResultRemoved(data)) {
            reload();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        reload();
    }

    @Override
    protected void onDestroy() {
        if (messageAdapter != null) {
            messageAdapter.unregisterDataSetObserver(messageObserver);
            messageAdapter.changeCursor(null);
        }
        if (reactionsAdapter != null) {
            reactionsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activities_timeline_message;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    /**
     * Reaction rows: author, time, text and the item menu.
     */
    private class ReactionsAdapter extends CursorAdapter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm", new Locale(Global.currentLanguage));

        ReactionsAdapter(Context context, Cursor c) {
            super(context, c, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.activities_reaction_row, parent, false);
            row.findViewById(R.id.timeline_reaction_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkingUtils.showTimeLineItemMenu(TimeLineMessageDetailsActivity.this, v, false, reactionMenu,
                            userLoggedInListener, eventId);
                }
            });
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            StringBuilder name = new StringBuilder();
            for (String column : new String[]{"first_name", "name_insertion", "last_name"}) {
                String part = cursor.getString(cursor.getColumnIndex(column));
                if (!TextUtils.isEmpty(part)) {
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
            ((TextView) view.findViewById(R.id.user_title)).setText(name.length() > 0 ? name
                    : cursor.getString(cursor.getColumnIndex("full_name")));
            ((TextView) view.findViewById(R.id.date)).setText(dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("postedAt")))));
            ((TextView) view.findViewById(R.id.message)).setText(cursor.getString(cursor.getColumnIndex("message")));
            // NetworkingUtils.showTimeLineItemMenu reads the reaction id from the menu's tag.
            view.findViewById(R.id.timeline_reaction_menu).setTag(cursor.getInt(cursor.getColumnIndex("_id")));
            ImageView image = (ImageView) view.findViewById(R.id.user_image);
            image.setImageBitmap(null);
            AsyncImageLoader.displayImage(image, cursor.getInt(cursor.getColumnIndex("user_image")));
        }
    }
}
