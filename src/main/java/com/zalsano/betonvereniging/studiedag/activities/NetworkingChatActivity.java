/*
 * Shows a one-to-one chat with another user from a local database cursor, and keeps it current by
 * fetching chats from the server. While the activity is resumed, a Handler-driven runnable starts
 * a chat fetch every interval milliseconds. Pull-to-refresh and a successful send each start a
 * fetch too, then call getUserData and update. update swaps the adapter's cursor for a fresh one
 * from getCursor. getCursor first lowers the stored unread-chat count by the partner's unread
 * messages and broadcasts a badge update. Each block that touches the database gets the helper and
 * releases it in a finally clause.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.ChatCursorAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMChatModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.GetChatsTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendChatTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetworkingChatActivity extends BaseActivity {

    public static final int REQUEST_CHAT = 1701;

    /**
     * Intent extra key holding the partner's user id; onCreate reads it with a default of 0.
     */
    public static final String ARG_USER_ID = "user_id";

    /**
     * Upper bound on message length: the send button is visible only for 1 to 500 characters.
     */
    private static final int MAX_CHARS = 500;
    private EditText edit;
    private ListView list;
    private ImageButton send;
    private ChatCursorAdapter adapter;
    private Handler handler;
    private final int interval = 8000; // every 8 seconds

    public int getContentViewId() {
        return R.layout.networking_chat;
    }

    public boolean isHidingActionBar() {
        return false;
    }

    public boolean isSomeDetailsActivity() {
        return false;
    }

    /**
     * Starts a fetch and reschedules itself at once, without waiting for the task, so a fetch
     * begins every 8000 ms even if the previous one is still running. Only stopRepeatingTask
     * breaks the chain. The progress bar is shown before each fetch and hidden when that fetch
     * ends.
     */
    private Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            updateProgressBarVisibility(true);
            new GetChatsTask(NetworkingChatActivity.this, false) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        update();
                    }
                    updateProgressBarVisibility(false);
                }
            }.execute();
            handler.postDelayed(statusChecker, interval);
        }
    };

    /**
     * Partner's user id, 0 when the intent lacks it; the chat queries use it as the author, and
     * SendChatTask gets it with the message text.
     */
    private int subscriberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String title = getIntent().getStringExtra("title");

        subscriberId = getIntent().getIntExtra(ARG_USER_ID, 0);

        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            if (TextUtils.isEmpty(title)) {
                // With no title in the intent, a title is looked up through the helper;
                // getUserData later replaces it with the partner's name if that user is found.
                title = LFUtils.getTitle(63, dbHelper);
            }

            setTitle(title);

            // Must exist before onResume starts polling; stopRepeatingTask still guards against
            // null.
            handler = new Handler();

            list = (ListView) findViewById(android.R.id.list);
            // Together with stack-from-bottom, this keeps the newest messages at the bottom and
            // scrolls to them as rows arrive.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            list.setStackFromBottom(true);

            final SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.networking_list_refresh);
            refresh.setColorScheme(R.color.holo_red_light, R.color.holo_green_light,
                    R.color.holo_blue_light, R.color.holo_orange_light);
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new GetChatsTask(NetworkingChatActivity.this, false) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                // On success the partner's title and logo are reloaded as well as
                                // the messages.
                                getUserData();
                                update();
                            }
                            refresh.setRefreshing(false);
                        }

                        @Override
                        protected void onCancelled() {
                            refresh.setRefreshing(false);
                        }
                    }.execute();

                    // Clears the spinner after 3 seconds even if the fetch has not ended, so the
                    // indicator shows for at most that long.
                    refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(false);
                        }
                    }, TimeUnit.SECONDS.toMillis(3));
                }
            });

            send = (ImageButton) findViewById(R.id.networking_chat_send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network a snackbar is shown and nothing is sent, so the typed text
                    // stays in the field.
                    if (!Network.isNetworkAvailable(NetworkingChatActivity.this)) {
                        CancelableSnackBar.make(getView(), NetworkingChatActivity.this,
                                R.string.network_unavailable, 0).show();
                        return;
                    }

                    updateProgressBarVisibility(true);

                    // The text is read at click time; because of the text watcher the button is
                    // only visible while it holds 1 to 500 characters.
                    new SendChatTask(NetworkingChatActivity.this,
                            edit.getText().toString(),
                            subscriberId) {
                        @Override
                        protected void onPostExecute(RequestResult result) {
                            super.onPostExecute(result);

                            updateProgressBarVisibility(false);
                            // Only an OK status fetches the new chats and clears the field; on any
                            // other status the text stays for another try.
                            if (result.getStatus() == RequestResult.Status.OK) {

                                updateProgressBarVisibility(true);
                                new GetChatsTask(NetworkingChatActivity.this, false) {
                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        updateProgressBarVisibility(false);
                                        if (result) {
                                            getUserData();
                                            update();
                                        }
                                    }
                                }.execute();

                                // Emptying the field also hides the send button through the text
                                // watcher.
                                edit.setText("");
                            }
                        }
                    }.execute();
                }
            });

            // The button background must be a GradientDrawable for this cast; it is tinted with
            // the action bar colour.
            final GradientDrawable sendDrawable = (GradientDrawable) send.getBackground();
            sendDrawable.setColor(LFUtils.getActionBarColor(dbHelper));

            // The adapter gets the partner id, the interactive colour, the configured event time
            // zone and the first cursor.
            adapter = new ChatCursorAdapter(this, subscriberId,
                    LFUtils.getInteractiveColor(dbHelper),
                    ConfigUnits.getString(dbHelper, "eventsTimeZone"),
                    getCursor());
            list.setAdapter(adapter);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        // edit is assigned after the adapter is set up; the send listener only reads it on click,
        // after onCreate has finished.
        edit = (EditText) findViewById(R.id.messageText);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int charsCount = edit.getText().length();
                // For example, 0 characters hides the button, 1 or 500 shows it, and 501 hides it
                // again.
                if (charsCount != 0 && charsCount <= MAX_CHARS) {
                    send.setVisibility(View.VISIBLE);
                } else {
                    send.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        edit.setText("");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // While the keyboard takes input, jump to the last message so it stays visible
                // above the keyboard.
                if (imm.isAcceptingText()) {
                    if (list != null && list.getCount() != 0) {
                        list.setSelection(list.getCount() - 1);
                    }
                }
            }
        });

        getUserData();
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs one fetch right away and then keeps polling until onPause.
        startRepeatingTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    @Override
    public void onDestroy() {
        // Closes the cursor the adapter still holds.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * changeCursor closes the previous cursor, so each refresh leaves no cursor open. The
     * selection is posted so it runs after the list has taken in the new rows.
     */
    public void update() {
        adapter.changeCursor(getCursor());
        list.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                list.setSelection(list.getCount() - 1);
            }
        });
    }

    /**
     * Looks up the partner by id. When the user is found, sets the title to the partner's name,
     * and when the image id is not -1 also sets a cropped logo sized to the action bar. The logo
     * height is the bar height minus twice the half margin: a 112 px bar with an 8 px half margin
     * gives 96 px.
     */
    private void getUserData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        MMUserModel mmUserModel;
        try {
            mmUserModel = dbHelper.getMMUserDAO().queryForId(subscriberId);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        if (mmUserModel != null) {
            int imageId = mmUserModel.getImageId();
            setTitle(mmUserModel.getCurrentName(true));

            if (imageId != -1) {
                try {
                    TypedValue tv = new TypedValue();
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        int actionBarHeight = TypedValue
                                .complexToDimensionPixelSize(tv.data,
                                        getResources().getDisplayMetrics());

                        actionBarHeight -= (int) getResources()
                                .getDimension(R.dimen.base_margin_half) * 2;

                        Bitmap bitmap = ImageUtils.getResizeBitmapFromUrl(
                                ImageUtils.getImageFile(imageId).getAbsolutePath(),
                                actionBarHeight);

                        ActionBar ab = getSupportActionBar();
                        if (ab != null) {
                            ab.setHomeButtonEnabled(true);
                            ab.setDisplayShowHomeEnabled(true);
                            ab.setDisplayUseLogoEnabled(true);

                            ab.setLogo(new BitmapDrawable(getResources(),
                                    ImageUtils.getCroppedBitmap(bitmap)));
                            ab.setDisplayShowTitleEnabled(true);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the partner's messages to the current user that are still unread. This must run
     * before getChats, which marks them read. For example, with unreadChats at 5 and 2 unread from
     * the partner, the stored count becomes 3, and the next call finds 0 to subtract.
     */
    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            // getChats marks the conversation read, so the unread chats go down by the partner's
            // messages that were unread, and the badges follow.
            Map<String, Object> fromPartner = new HashMap<>();
            fromPartner.put("author_id", subscriberId);
            fromPartner.put("recipient_id", NetworkingUtils.getCurrentUserId());
            int read = 0;
            for (MMChatModel message : dbHelper.getMessageChatDAO().queryForFieldValuesArgs(fromPartner)) {
                if (!message.isAlreadyRead()) {
                    read++;
                }
            }
            // The config write and the broadcast happen only when there is something to subtract.
            if (read > 0) {
                ConfigUnits.saveToConfig(dbHelper, "unreadChats",
                        String.valueOf(ConfigUnits.getInt(dbHelper, "unreadChats") - read), true);
                Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
                intent.putExtra("contentTypes", LFModel.INVITATION_MODULES);
                sendBroadcast(intent);
            }
            return dbHelper.getPreparedQueries().getChats(NetworkingUtils.getCurrentUserId(),
                    subscriberId);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    void startRepeatingTask() {
        // The first run happens immediately on the calling thread; later runs come through the
        // handler.
        statusChecker.run();
    }

    void stopRepeatingTask() {
        if (handler != null) {
            // Removes only the pending rerun; a fetch already started still completes and may call
            // update.
            handler.removeCallbacks(statusChecker);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Reloads both the partner's details and the messages.
        getUserData();
        update();
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean hideKeyboard() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
