/*
 * Turns push-notification data into Intents that open the app's screens. processDataNotification
 * maps a data action type to a NotificationDialog mode and sends it to NotificationActivity, or to
 * DialogActivity when the content page it points at is missing or hidden. It then either posts a
 * system notification or starts that activity at once. isDataNotification tells which action types
 * that method maps to a mode. buildContentIntent looks up the item an action id names and returns
 * an intent for its screen, or null when nothing fits. Both methods that read the database take
 * the ORMLite helper from OpenHelperManager and release it in a finally block.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.AuctionDetails;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.DialogActivity;
import com.zalsano.betonvereniging.studiedag.activities.ExhibitorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NewsDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.NotificationActivity;
import com.zalsano.betonvereniging.studiedag.activities.NoveltyDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ProgramDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineActivity;
import com.zalsano.betonvereniging.studiedag.activities.TimeLineMessageDetailsActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;
import com.zalsano.betonvereniging.studiedag.adapters.TimeLineCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ActionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.NotificationDialog;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class NotificationsUnits {
    /**
     * Action types other than the four listed in isDataNotification leave mode at -1, and that -1
     * is still passed on as the MODE extra.
     */
    public static void processDataNotification(Context context, int actionType, int notificationId, String link, int contentPageId, String title, String message, boolean checkIsActive, boolean showContentImmediately) {
        int mode = -1;
        if (actionType == ActionModel.ActionType.ACTION_LOAD_URL.get()) {
            mode = NotificationDialog.MODE_WEB;
        } else if (actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO.get()) {
            mode = NotificationDialog.MODE_VIDEO;
        } else if (actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE.get()) {
            mode = NotificationDialog.MODE_IMAGE;
        } else if (actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get()) {
            mode = NotificationDialog.MODE_CONTENT_PAGE;
        }

        Intent notificationActivityIntent = new Intent(context, NotificationActivity.class)
                .putExtra(NotificationDialog.MODE, mode)
                .putExtra(NotificationDialog.URL, link)
                .putExtra(NotificationDialog.CONTENT_PAGE_ID, contentPageId)
                .putExtra(NotificationDialog.TITLE, title)
                .putExtra(NotificationDialog.MESSAGE, message);
        // Content page notifications are checked against the local database first, so the user is
        // not sent to a page that does not exist or is hidden. In that case the whole intent is
        // replaced, which drops the mode, URL and other extras set above.
        if (mode == NotificationDialog.MODE_CONTENT_PAGE) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                ContentPageModel model = dbHelper.getContentPagesDAO().queryForId(contentPageId);
                if (model == null || !model.isVisible()) {
                    // The label text comes from the database; when it is empty, the bundled
                    // nothing_to_show string is shown instead.
                    String moduleText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
                    notificationActivityIntent = new Intent(context, DialogActivity.class);
                    notificationActivityIntent.putExtra("positiveButton", context.getString(R.string.ok));
                    notificationActivityIntent.putExtra("message", TextUtils.isEmpty(moduleText) ? context.getString(R.string.nothing_to_show) : moduleText);
                }
            } finally {
                // OpenHelperManager counts helper users, so each getHelper must be paired with
                // exactly one releaseHelper, even when the query throws.
                if (dbHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }

        // A system notification is posted only when the caller asks for the active check,
        // BaseActivity.isActive is false, and the content is not to be shown at once. Example:
        // checkIsActive=true, isActive=false, showContentImmediately=false posts a notification;
        // with showContentImmediately=true the activity starts directly with show_dialog=false.
        if (checkIsActive && !BaseActivity.isActive && !showContentImmediately) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message).setAutoCancel(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            if (notificationActivityIntent.getComponent() != null) {
                // Adds the parent activities declared for the target, so Back from the opened
                // screen leads through the app's hierarchy instead of leaving the app.
                stackBuilder.addParentStack(notificationActivityIntent.getComponent());
            }
            stackBuilder.addNextIntent(notificationActivityIntent);
            // Using notificationId as the request code keeps one PendingIntent per notification.
            // FLAG_UPDATE_CURRENT refreshes its extras when the same id is reused, and notify with
            // the same id replaces the notification already shown.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(notificationId, mBuilder.build());
            // Sends a broadcast on the app-specific notifications action so that registered
            // receivers can react to the new notification.
            context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "notifications_broadcast")));
        } else {
            notificationActivityIntent.putExtra("show_dialog", !showContentImmediately);
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity may be called here from a
            // non-Activity context such as a service or receiver.
            notificationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notificationActivityIntent);
        }
    }

    /**
     * Searches for ActionType.ACTION_LOAD_URL or ActionType.ACTION_PLAY_VIDEO or ActionType.ACTION_SHOW_IMAGE or ActionType.ACTION_SHOW_CONTENT_PAGE.
     *
     * @param actionType int type of ActionModel.
     * @return <code>true</code> if found.
     */
    public static boolean isDataNotification(int actionType) {
        return actionType == ActionModel.ActionType.ACTION_LOAD_URL.get()
                || actionType == ActionModel.ActionType.ACTION_PLAY_VIDEO.get()
                || actionType == ActionModel.ActionType.ACTION_SHOW_IMAGE.get()
                || actionType == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get();
    }

    /**
     * Returns null when the action type has no case here, or when the referenced item is not found
     * or not visible; type 66 always returns an intent. For every type but 22, actionData must
     * parse as an int, otherwise Integer.valueOf throws NumberFormatException to the caller.
     */
    public static Intent buildContentIntent(Context context, String title, int actionType, String actionData) {
        Intent intent = null;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor c = null;
        int id = -1;
        // Holds the single parsed id, in the set form that the prepared queries take.
        Set<Integer> arguments = new HashSet<>();
        // For type 22 the action data is a URL, otherwise it is an item id
        if (actionType != 22) {
            id = Integer.valueOf(actionData);
            arguments.add(id);
        }
        try {
            switch (actionType) {
                case 1:
                    // Programs, like content pages in case 19, are fetched by primary key and must
                    // also be visible before their screen is opened.
                    ProgramModel model = dbHelper.getProgramsDAO().queryForId(id);
                    if (model != null && model.isVisible())
                        intent = new Intent(context, ProgramDetailsActivity.class).putExtra("id", id);
                    break;
                case 2:
                    c = dbHelper.getPreparedQueries().getExhibitors(Global.currentLanguage, 0, false, arguments, null, false, "_id");
                    // A first row means the query found the item for the current language; only
                    // then is the detail screen opened, and the same check guards the other cursor
                    // cases.
                    if (c.moveToFirst()) {
                        intent = new Intent(context, ExhibitorDetailsActivity.class).putExtra("id", id);
                    }
                    break;
                case 5:
                    // The news query also takes the personalNewsEnabled config flag, which is read
                    // from the database on each call.
                    c = dbHelper.getPreparedQueries().getNews(5, 0, false, true, ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled"), Global.currentLanguage, arguments, null, "_id");
                    if (c.moveToFirst()) {
                        intent = new Intent(context, NewsDetailsActivity.class).putExtra("id", id);
                    }
                    break;
                case 9:
                    c = dbHelper.getPreparedQueries().getAuctions(Global.currentLanguage, arguments, null, null, "A._id");
                    if (c.moveToFirst())
                        intent = new Intent(context, AuctionDetails.class).putExtra("id", id);
                    break;
                case 13:
                    c = dbHelper.getPreparedQueries().getNovelties(Global.currentLanguage, false, null, arguments, null, null, "_id");
                    if (c.moveToFirst()) {
                        intent = new Intent(context, NoveltyDetailsActivity.class).putExtra("id", id);
                    }
                    break;
                case 39:
                    // Type 39 puts the id in the second query argument and opens a single poll;
                    // type 69 below puts it in the third and opens PollsActivity with the id as
                    // seriesId.
                    c = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, id, -1, -1, null, false, false, false, 0, "_id");
                    if (c.moveToFirst())
                        intent = new Intent(context, PollActivity.class).putExtra("id", id);
                    break;
                case 69:
                    c = dbHelper.getPreparedQueries().getPolls(Global.currentLanguage, -1, id, -1, null, false, false, false, 0, "_id");
                    if (c.moveToFirst())
                        intent = new Intent(context, PollsActivity.class).putExtra("seriesId", id);
                    break;
                case 19:
                    ContentPageModel model1 = dbHelper.getContentPagesDAO().queryForId(id);
                    if (model1 != null && model1.isVisible())
                        intent = new Intent(context, ContentPageActivity.class).putExtra("id", id).putExtra("title", title);
                    break;
                case 22:
                    // An empty or null URL gives no intent, so the method returns null.
                    if (!TextUtils.isEmpty(actionData))
                        intent = new Intent(context, WebViewActivity.class).putExtra("url", actionData).putExtra("title", title);
                    break;
                case 66:
                    // Timeline messages are looked up for the current user. A found message also
                    // passes its eventId column to the details screen, while a missing one opens
                    // the timeline list instead of returning null.
                    int userid = NetworkingUtils.getCurrentUserId();
                    c = dbHelper.getPreparedQueries().getTimeLineMessages(userid, false, false, arguments, null, 0, TimeLineCursorAdapter.COLUMNS);
                    if (c.moveToFirst())
                        intent = new Intent(context, TimeLineMessageDetailsActivity.class).putExtra("id", id).putExtra("event_id", c.getInt(c.getColumnIndex("eventId")));
                    else
                        intent = new Intent(context, TimeLineActivity.class);
                    break;
            }
        } finally {
            // Only one case runs, so at most one cursor needs closing; the DAO and URL cases leave
            // c null.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return intent;
    }
}
