/*
 * Binds timeline message rows and handles their two interactive parts. newView attaches shared
 * click listeners to the cheer star and the item menu. The star's tag is the row's ViewHolder, and
 * the menu's tag is the message id. A cheer needs network first. Without an external login, the
 * login dialog comes next, then a timeline refetch, and only then the cheer. Once the server
 * accepts a cheer, the local table is updated, the cursor is requeried and the visible row is
 * patched at once.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineNewMessageActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.TimeLineMenuInterface;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.GetTimeLineMessagesTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendTimeLineCheersTask;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Timeline messages from getTimeLineMessages with COLUMNS: the author's name and picture, when it
 * was posted, the message, the number of cheers and reactions, a cheer star and the item menu
 * (flag, edit, delete). Cheering and flagging need an external login; after logging in from here
 * the timeline is reloaded and userLoggedInListener told.
 */
public class TimeLineCursorAdapter extends CursorAdapter {

    /**
     * Projection over a join where T is the messages table and U the users table. Each column gets
     * an alias, so bindView and ListRowUtils.bindUserName can read it by plain name; the user's
     * image becomes user_image.
     */
    public static final String[] COLUMNS = {"T._id AS _id", "T.eventId AS eventId", "T.message AS message",
            "T.postedAt AS postedAt", "T.cheers AS cheers", "T.cheers_count AS cheers_count", "T.reactions AS reactions",
            "T.user_id AS user_id", "U.full_name AS full_name", "U.first_name AS first_name", "U.last_name AS last_name",
            "U.name_insertion AS name_insertion", "U.image AS user_image"};

    /**
     * Kept for the click handlers. The login dialog casts it to BaseActivity, and edit uses
     * startActivityForResult only when it is an Activity.
     */
    private Context context;
    private LayoutInflater inflater;
    private String title;
    /**
     * May be null; the login path checks for null before calling update.
     */
    private UpdateInterface userLoggedInListener;
    private int eventId;
    /**
     * Maps the cheered flag to the star's colour.
     */
    private FavoriteColors favoriteColors;
    /**
     * Fixed to the language at construction and used only for messages older than yesterday.
     */
    private SimpleDateFormat dateFormat;

    public TimeLineCursorAdapter(Context context, Cursor c, String title, UpdateInterface userLoggedInListener, int eventId) {
        // The true flag turns on CursorAdapter's auto-requery on content changes.
        super(context, c, true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.title = title;
        this.userLoggedInListener = userLoggedInListener;
        this.eventId = eventId;
        this.dateFormat = new SimpleDateFormat("d MMM yyyy", new Locale(Global.currentLanguage));
        this.favoriteColors = new FavoriteColors(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.timeline_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.userImage = (ImageView) v.findViewById(R.id.user_image);
        holder.userTitle = (TextView) v.findViewById(R.id.user_title);
        holder.date = (TextView) v.findViewById(R.id.date);
        holder.message = (TextView) v.findViewById(R.id.message);
        holder.cheers = (StarView) v.findViewById(R.id.favorite);
        holder.cheersCount = (TextView) v.findViewById(R.id.timeline_cheers_count);
        holder.reactionsCount = (TextView) v.findViewById(R.id.timeline_reactions_count);
        holder.menu = v.findViewById(R.id.timeline_menu);
        // One listener of each kind serves every row. It finds the row from the clicked view's
        // tag, which bindView sets.
        holder.cheers.setOnClickListener(cheersClickListener);
        holder.menu.setOnClickListener(menuClickListener);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Stored so the click handlers and the asynchronous cheer callback know which message this
        // recycled row shows now.
        holder.id = cursor.getInt(cursor.getColumnIndex("_id"));

        // "last, insertion first", or full_name when there is no last name.
        ListRowUtils.bindUserName(holder.userTitle, cursor);

        holder.date.setText(formatPostedAt(cursor.getLong(cursor.getColumnIndex("postedAt"))));
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));

        // Cached in the holder so a tap can flip the current state without reading the cursor
        // again.
        holder.cheersValue = cursor.getInt(cursor.getColumnIndex("cheers")) > 0;
        holder.cheersCountValue = cursor.getInt(cursor.getColumnIndex("cheers_count"));
        // The whole holder goes on the star's tag, and cheersClickListener reads it back.
        holder.cheers.setTag(holder);
        holder.cheers.setColor(favoriteColors.get(holder.cheersValue));
        holder.cheersCount.setText(String.valueOf(holder.cheersCountValue));
        holder.reactionsCount.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("reactions"))));
        // NetworkingUtils.showTimeLineItemMenu reads the item id from the tag of the view.
        holder.menu.setTag(holder.id);

        ListRowUtils.bindImage(holder.userImage, cursor.getInt(cursor.getColumnIndex("user_image")));
    }

    /**
     * "Vandaag 14:05", "Gisteren 14:05", or "3 mrt 2026 14:05" for older messages.
     */
    private String formatPostedAt(long postedAt) {
        Calendar posted = Calendar.getInstance();
        posted.setTimeInMillis(postedAt);
        Calendar today = Calendar.getInstance();
        String time = DateFormat.getTimeFormat(context).format(new Date(postedAt));
        if (isSameDay(posted, today)) {
            return context.getString(R.string.today) + " " + time;
        }
        // Calendar.add rolls over the year as well, so on a year's first day "yesterday" falls in
        // the previous year.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(posted, today)) {
            return context.getString(R.string.yesterday) + " " + time;
        }
        // Strips every dot, such as the period some locales put after an abbreviated month name.
        return dateFormat.format(new Date(postedAt)).replaceAll("\\.", "") + " " + time;
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Compares calendar fields in the default time zone, not a 24-hour window, so 23:59 and
        // 00:01 the next morning are different days.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private View.OnClickListener cheersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            // Checked first, so without network neither the login dialog nor any request happens.
            if (!Network.isNetworkAvailable(context)) {
                CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                return;
            }
            // The flag in Settings is set to true below after a successful login, so later taps go
            // straight to sendCheers.
            if (Settings.get().getBoolean("externallyLoggedIn")) {
                sendCheers(holder);
            } else {
                ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                    @Override
                    public void onSuccess(int ignore) {
                        Settings.get().putBoolean("externallyLoggedIn", true);
                        // Refetches the event's timeline first. The cheer is sent only in this
                        // task's onPostExecute, whatever result the fetch had.
                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (userLoggedInListener != null) {
                                    userLoggedInListener.update();
                                }
                                // sendCheers reads the message id and current cheer flag from the
                                // holder at this point, not at the original tap.
                                sendCheers(holder);
                            }
                        }.execute();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                // The cast needs the context to be a BaseActivity, for its support fragment
                // manager.
                dialogFragment.show(((BaseActivity) context).getSupportFragmentManager(), "LOGIN_DIALOG");
            }
        }
    };

    /**
     * Posts the flipped cheer of the holder's message; when the server accepts it, the local row
     * and the row's star and count follow.
     */
    @SuppressWarnings("deprecation")
    private void sendCheers(final ViewHolder holder) {
        // Copied into finals because the holder may be rebound to another message before the task
        // finishes.
        final int messageId = holder.id;
        // Sends the opposite of the shown state: a cheered message sends false and an uncheered
        // one sends true.
        final boolean set = !holder.cheersValue;
        new SendTimeLineCheersTask(context, messageId, set) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On failure nothing local changes, so the star and count keep their old state.
                if (result) {
                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                    try {
                        ContentValues values = new ContentValues();
                        // SQLite stores the Boolean as 1 or 0, matching the > 0 test in bindView.
                        values.put("cheers", set);
                        dbHelper.getWritableDatabase().update("TimeLineMessages", values, "_id = ?", new String[]{String.valueOf(messageId)});
                        // The count is adjusted in SQL and floored at 0. For example, count 0 with
                        // an uncheer stays 0, and count 4 with a cheer becomes 5.
                        dbHelper.getWritableDatabase().execSQL("UPDATE TimeLineMessages SET cheers_count = MAX(cheers_count + ?, 0) WHERE _id = ?",
                                new Object[]{set ? 1 : -1, messageId});
                    } finally {
                        if (dbHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    // Reloads this adapter's cursor from the updated table, so rows bound later
                    // show the new values.
                    if (getCursor() != null) {
                        getCursor().requery();
                    }
                    // The row may show another message by now.
                    if (holder.id == messageId) {
                        holder.cheersValue = set;
                        // Applies the same floor at 0 as the SQL, so the row matches the stored
                        // count without waiting for a rebind.
                        holder.cheersCountValue = Math.max(holder.cheersCountValue + (set ? 1 : -1), 0);
                        holder.cheers.setColor(favoriteColors.get(set));
                        holder.cheersCount.setText(String.valueOf(holder.cheersCountValue));
                    }
                }
            }
        }.execute();
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // menuInterface receives the action chosen in the menu; eventId and
            // userLoggedInListener are passed along.
            NetworkingUtils.showTimeLineItemMenu(context, v, true, menuInterface, userLoggedInListener, eventId);
        }
    };

    /**
     * Flag and delete change the stored rows, so the list is queried again; edit opens the
     * message in the editor.
     */
    @SuppressWarnings("deprecation")
    private TimeLineMenuInterface menuInterface = new TimeLineMenuInterface() {
        @Override
        public void flag() {
            if (getCursor() != null) {
                getCursor().requery();
            }
        }

        @Override
        public void edit(int id) {
            // The editor gets the message id, this adapter's event id and the list title as
            // extras.
            Intent intent = new Intent(context, TimeLineNewMessageActivity.class)
                    .putExtra("id", id)
                    .putExtra("event_id", eventId)
                    .putExtra("title", title);
            // Only an Activity can return a result, so request code 10001 is used there; any other
            // context just starts the editor.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 10001);
            } else {
                context.startActivity(intent);
            }
        }

        @Override
        public void delete(int id) {
            if (getCursor() != null) {
                getCursor().requery();
            }
        }
    };

    /**
     * A row's views plus the message id, cheer flag and count it currently shows; bindView
     * overwrites all three on every rebind.
     */
    private class ViewHolder {
        int id;
        boolean cheersValue;
        int cheersCountValue;
        ImageView userImage;
        TextView userTitle;
        TextView date;
        TextView message;
        StarView cheers;
        TextView cheersCount;
        TextView reactionsCount;
        View menu;
    }
}
