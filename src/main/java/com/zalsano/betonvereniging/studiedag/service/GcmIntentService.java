/*
 * Turns GCM push messages into stored notification records and Android notifications. For ordinary
 * messages, onHandleIntent passes the JSON string in the message extra to sendNotification. That
 * method resolves the UI language, drops pushes for events that are not downloaded, and builds a
 * PushNotificationModel. The metadata type then picks a chat, invitation, match, plain message or
 * deep-link notification. The first four are posted directly and not stored. Pushes without
 * metadata, and deep links, go through a SHA-1 check in a temp table, so a repeated push is
 * neither stored nor shown twice. A stored push also fires NOTIFICATION_BROADCAST.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.DialogActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.SuggestAndSwipeActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserMatchesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PushNotificationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TempPushNotificationModel;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.GetInvitationsTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.NotificationsUnits;
import com.zalsano.betonvereniging.studiedag.utils.StringToSHA1;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Action suffixes passed to buildCustomIntentAction for the broadcasts sent after a stored
     * push, a saved user match and an invitation refresh.
     */
    public static final String NOTIFICATION_BROADCAST = "notifications_broadcast";
    public static final String ACTION_MATCHED_USERS_NOTIFICATION = "MATCHED_USERS_NOTIFICATION";
    public static final String ACTION_INVITATION_NOTIFICATION = "INVITATION_NOTIFICATION";
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        final String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Send errors and deleted-messages notices are accepted but produce nothing.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // The payload is a JSON string inside the message extra. If parsing it throws
                    // JSONException, the error is logged and the push dropped.
                    String message = extras.getString("message");
                    sendNotification(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after every message type, including the ignored ones and logged parse errors.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    private void sendNotification(final String text) throws JSONException {

        // Empty payloads and logged-out users end here, with nothing stored or shown.
        if (TextUtils.isEmpty(text) || !Settings.get().getBoolean("loggedInToApp")) {
            return;
        }
        // The finally block at the end releases this helper, including on the early returns below.
        final SQLiteDataHelper database = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            // A value of -1 skips the chat, invitation, match and message types below.
            int userId = NetworkingUtils.getCurrentUserId();
            String language = Settings.get().getString("app_language");
            if (TextUtils.isEmpty(language)) {
                language = Locale.getDefault().getLanguage();
            }
            if (!Global.availableLanguages.contains(language)) {
                language = ConfigUnits.getString(database, "defaultLanguage");
            }
            Global.currentLanguage = language;
            ViewUtils.setDefaultResourceLanguage(this, language);
            database.getPreparedQueries().deleteAllConnectionBetweenEventsAndPush(this);
            final JSONObject data = new JSONObject(text);
            final long timestamp = System.currentTimeMillis();

            // Title and message are required. A missing one throws JSONException out of this
            // method before anything is stored.
            final String title = data.getString("title");
            final String message = data.getString("message");
            // optInt gives 0 when notificationId is absent, so all such pushes share id 0.
            final  int pushNotificationId = data.optInt("notificationId");
            int accountId = data.optInt("accountId", 0);
            // A non-zero accountId is looked up as an event id. Pushes for an event that is not
            // stored, or not downloaded, are dropped. A value of 0 skips the check.
            if (accountId != 0) {
                EventModel model = database.getEventsDAO().queryForId(accountId);
                if (model == null || !model.isDownload())
                    return;
            }
            PushNotificationModel value = new PushNotificationModel();
            PushNotificationModel existingPushNotification = database.getPushNotificationDao().queryForId(pushNotificationId);
            value.setTimeStamp(timestamp);
            value.setTitle(title);
            value.setMessage(message);
            value.setId(pushNotificationId);
            value.setEventId(accountId);
            value.setMetadata(data.optString("metadata", null));
            // Keeps the read state of a push seen before: a stored push with the same id that is
            // already read stays read.
            value.setIsNew(existingPushNotification == null || existingPushNotification.isNew());

            boolean saveNotification = true;
            boolean useSpecialIntent = false;

            // Any metadata turns saving off by default, and only the deep-link type turns it back
            // on. So chat, invitation, match and message pushes, and unknown types, are not kept
            // as notification records.
            if (value.getMetadata() != null) {
                saveNotification = false;
                try {
                    final JSONObject metaData = new JSONObject(value.getMetadata());
                    Intent notificationIntent;
                    int notificationId;
                    // A missing or non-integer type throws and is caught below, so nothing is
                    // shown or saved.
                    switch (metaData.getInt("type")) {
                        case 1: // CHAT RECEIVED

                            if (userId != -1) {
                                // Each type adds the sender's userId to its own base. Repeated
                                // chats from user 42 share id 2000042 and replace one another,
                                // while an invitation from the same user uses 3000042.
                                notificationId = 2000000 + metaData.getInt("userId");
                                notificationIntent = new Intent(this, MessagesActivity.class);
                                notificationIntent.putExtra("open_chats", true);
                                notificationIntent.putExtra("ShowChat", true);
                                notificationIntent.putExtra("user_id", metaData.getInt("userId"));
                                processNetworkingMessageIntent(notificationIntent, notificationId, title, message);
                            }
                            break;
                        case 2: // INVITATION RECEIVED
                            if (userId != -1) {
                                int invitationId = metaData.getInt("invitationId");
                                InvitationModel invitationModel = new InvitationModel();
                                invitationModel.setId(invitationId);
                                // Looks up a stored invitation. If one is found, it replaces the
                                // bare model, so its other fields survive createOrUpdate.
                                List<InvitationModel> invitationModels = database.getInvitationsDao().queryBuilder().where().eq("_id", invitationId).query();
                                if (!invitationModels.isEmpty())
                                    invitationModel = invitationModels.get(0);
                                // With a stored row, this keeps that row's isNew value. Without
                                // one, the invitation is new and its state stays UNKNOWN.
                                invitationModel.setIsNew(invitationModels.isEmpty() || invitationModels.get(0).isNew());
                                if (invitationModels.isEmpty())
                                    invitationModel.setState(InvitationModel.State.UNKNOWN);

                                database.getInvitationsDao().createOrUpdate(invitationModel);
                                notificationId = 3000000 + metaData.getInt("userId");
                                notificationIntent = new Intent(this, MessagesActivity.class);
                                notificationIntent.putExtra("open_invitations", true);
                                processNetworkingMessageIntent(notificationIntent, notificationId, title, message);
                                // The push names only the invitation; the invitations query lists
                                // and counts it once its meeting and author are fetched.
                                new GetInvitationsTask(this) {
                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        final Intent intent = new Intent(
                                                ActivityUnits.buildCustomIntentAction(GcmIntentService.this, ACTION_INVITATION_NOTIFICATION));

                                        sendBroadcast(intent);
                                    }
                                }.execute();
                            }
                            break;
                        case 3: // MATCH USERS
                            if (userId != -1) {
                                notificationId = 4000000 + metaData.getInt("userId");

                                // The Bundle carries id, title and message into the callback,
                                // which posts the notification only after the match row has been
                                // handled.
                                notificationIntent = new Intent(this, SuggestAndSwipeActivity.class);
                                Bundle data2 = new Bundle();
                                data2.putInt("id", notificationId);
                                data2.putString("title", title);
                                data2.putString("message", message);
                                new SaveUsersMatchTask(this, notificationIntent, data2) {
                                    @Override
                                    public void onComplete(Intent intent, Bundle data, int userId) {
                                        // The notification and the match broadcast are posted only
                                        // when the current user id read in the background is
                                        // positive.
                                        if (getCurrentUserId() > 0) {
                                            intent.putExtra("current_user_id", getCurrentUserId());
                                            intent.putExtra("show_matches", true);
                                            processIntentWithParentStack(intent, data.getInt("id"), data.getString("title"), data.getString("message"));
                                            final Intent intent2 = new Intent(
                                                    ActivityUnits.buildCustomIntentAction(getContext(), ACTION_MATCHED_USERS_NOTIFICATION));

                                            GcmIntentService.this.sendBroadcast(intent2);
                                        }
                                    }
                                }.safeExecute(metaData.getInt("userId"));
                            }
                            break;
                        case 4: // MESSAGE TO USER
                            if (userId != -1) {
                                notificationId = 5000000 + metaData.getInt("userId");
                                notificationIntent = new Intent(this, MainActivity.class);
                                processNetworkingMessageIntent(notificationIntent, notificationId, title, message);
                            }
                            break;
                        case 5: // Deep linking
                            // Deep links are saved and marked special, so the generic notification
                            // at the end is not posted a second time. An at value of 66 turns
                            // saving off again. The link data and action type are stored on the
                            // record.
                            saveNotification = true;
                            useSpecialIntent = true;
                            // Based on the push id rather than a user id, so each deep-link push
                            // gets its own notification.
                            notificationId = 6000000 + pushNotificationId;
                            String dataString = metaData.optString("val");
                            int actionType = metaData.optInt("at");
                            if (actionType == 66)
                                saveNotification = false;
                            value.setContentData(dataString);
                            value.setContentActionType(actionType);
                            notificationIntent = NotificationsUnits.buildContentIntent(this, title, actionType, dataString);
                            // If no intent can be built from the link, a dialog shows the
                            // deep_linking_notification_no_data label instead. If that label is
                            // empty, it shows the nothing_to_show string.
                            if (notificationIntent != null) {
                                processIntentWithParentStack(notificationIntent, notificationId, title, message);
                            } else {
                                String errorMessage = LabelsModel.getLabel(database, "deep_linking_notification_no_data");
                                notificationIntent = new Intent(this, DialogActivity.class);
                                notificationIntent.putExtra("positiveButton", getString(R.string.ok));
                                if (TextUtils.isEmpty(errorMessage)) errorMessage = getString(R.string.nothing_to_show);
                                notificationIntent.putExtra("message", errorMessage);

                                processIntentWithParentStack(notificationIntent, notificationId, title, message);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (saveNotification) {
                // Skip pushes already received with the same title, message and id
                boolean newEntry = true;
                final RuntimeExceptionDao<TempPushNotificationModel, Integer> mTempPushDao = database.getRuntimeExceptionDao(TempPushNotificationModel.class);
                // Stays empty if hashing fails, and the isEmpty check below then blocks saving.
                String hashKey = "";
                try {
                    // Example: title "Hi", message "Welcome" and id 7 hash the string
                    // "HiWelcome7".
                    hashKey = StringToSHA1.SHA1(String.format("%s%s%d", title, message, pushNotificationId));
                    // Any failure in hashing or in the query counts as a duplicate, so the push is
                    // dropped rather than possibly shown twice.
                    newEntry = mTempPushDao.queryBuilder().where().eq("push_sha1", hashKey).query().isEmpty();
                } catch (Exception ex) {
                    newEntry = false;
                    ex.printStackTrace();
                }
                if (newEntry && !hashKey.isEmpty()) {
                    try {
                        TempPushNotificationModel model = new TempPushNotificationModel();
                        model.setSha1(hashKey);
                        // The hash is recorded first, so a later identical push is skipped even if
                        // saving the record below fails.
                        mTempPushDao.createOrUpdate(model);
                        // Reads the stored isNew again just before saving, so a push marked read
                        // in the meantime keeps that state.
                        List<PushNotificationModel> list = database.getPushNotificationDao().queryBuilder().where().eq("_id", pushNotificationId).query();
                        if (list.isEmpty())
                            value.setIsNew(true);
                        else
                            value.setIsNew(list.get(0).isNew());
                        database.getPushNotificationDao().createOrUpdate(value);
                        final Intent intent = new Intent(
                                ActivityUnits.buildCustomIntentAction(this, NOTIFICATION_BROADCAST));
                        // Tells listening screens that a new notification record exists.
                        sendBroadcast(intent);
                        // Generic target: the notifications list in MessagesActivity, for the
                        // push's event.
                        final Intent notificationIntent = new Intent(this, MessagesActivity.class);
                        notificationIntent.putExtra("open_notifications", true);
                        notificationIntent.putExtra("event_id", accountId);

                        // Skipped for deep links, because they already posted their own
                        // notification.
                        if (!useSpecialIntent) {
                            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                                if (notificationIntent.getComponent() != null) {
                                    stackBuilder.addParentStack(notificationIntent.getComponent());
                                }

                            stackBuilder.addNextIntent(notificationIntent);
                            // Casting keeps only the low 32 bits of the millisecond clock, so the
                            // id may be negative. Two pushes within the same millisecond would
                            // share it.
                            final int requestID = (int) timestamp;
                            // The notification id is also the request code, so each notification
                            // keeps its own PendingIntent and extras, such as event_id.
                            final PendingIntent contentIntent = stackBuilder.getPendingIntent(requestID,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                    this)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle(title)
                                    .setStyle(
                                            new NotificationCompat.BigTextStyle()
                                                    .bigText(message))
                                    .setContentText(message).setAutoCancel(true)
                                    .setContentIntent(contentIntent);

                            // Vibration pattern: wait 200 ms, vibrate 300 ms, pause 200 ms.
                            mBuilder.setVibrate(new long[]{200, 300, 200});
                            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                            mNotificationManager.notify(
                                    requestID,
                                    mBuilder.build());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } finally {
            if (database != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Posts a notification under notificationId, replacing any earlier one with that id. Unlike
     * processIntentWithParentStack, a null intent still posts a notification, just without a tap
     * action. The PendingIntent is not one-shot.
     */
    private void processNetworkingMessageIntent(Intent notificationIntent, int notificationId, String title, String message){
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(message))
                .setContentText(message).setAutoCancel(true);
        if (notificationIntent != null) {
            // CLEAR_TOP brings an already open instance of the target activity forward and closes
            // the activities above it.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the target's declared parent activities, so Back leads through them after the
            // notification is opened.
            if (notificationIntent.getComponent() != null) {
                stackBuilder.addParentStack(notificationIntent.getComponent());
            }
            stackBuilder.addNextIntent(notificationIntent);
            // The request code equals notificationId, and FLAG_UPDATE_CURRENT puts the newest
            // extras into a PendingIntent already held under that code, such as a newer chat from
            // the same user.
            final PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);
        }

        mBuilder.setVibrate(new long[]{200, 300, 200});
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mNotificationManager.notify(
                notificationId,
                mBuilder.build());
    }

    /**
     * A null intent posts nothing. notificationId is also the request code, so each notification
     * keeps its own intent's extras. FLAG_ONE_SHOT makes it usable only once.
     */
    private void processIntentWithParentStack(@Nullable Intent intent, final int notificationId, String title, String message) {
        if (intent != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            if (intent.getComponent() != null) {
                stackBuilder.addParentStack(intent.getComponent());
            }
            // SINGLE_TOP hands the intent to the target activity if it is already on top, instead
            // of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(intent);
            final PendingIntent contentIntent = stackBuilder.getPendingIntent(notificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                    .setContentText(message).setAutoCancel(true)
                    .setContentIntent(contentIntent);

            mBuilder.setVibrate(new long[]{200, 300, 200});
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(
                    notificationId,
                    mBuilder.build());
        }
    }

    /**
     * Saves a user match row in doInBackground, then passes the stored intent, bundle and current
     * user id to onComplete. onComplete is called from onCancelled too, so the caller gets its
     * callback either way.
     */
    private abstract class SaveUsersMatchTask extends AsyncTaskCompat<Integer, Void, Void> {

        private Context mContext;
        private Bundle data;
        private Intent intent;
        /**
         * Set in doInBackground and read afterwards through getCurrentUserId. It stays 0 until
         * then.
         */
        private int currentUserId;

        public SaveUsersMatchTask(Context context, Intent intent, Bundle data) {
            mContext = context;
            this.data = data;
            this.intent = intent;
        }

        public Context getContext() {
            return mContext;
        }

        public int getCurrentUserId() {
            return currentUserId;
        }

        @Override
        protected final Void doInBackground(Integer... params) {
            int newUserId = params[0];
            SQLiteDataHelper helper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
            try {
                currentUserId = NetworkingUtils.getCurrentUserId();
                // Both ids must be positive. Otherwise nothing is saved, and onComplete still runs
                // with the id read here.
                if (currentUserId > 0 && newUserId > 0) {
                    List<MMUserMatchesModel> list = helper.getMMUserMatchesDAO().queryBuilder().where().eq("this_user", currentUserId).and().eq("other_user", newUserId).query();
                    // Keeps an existing match's isNew value. createIfNotExists then inserts only
                    // when no row with the model's id exists.
                    boolean isNew = list.isEmpty() || list.get(0).isNew();
                    helper.getMMUserMatchesDAO().createIfNotExists(new MMUserMatchesModel(currentUserId, newUserId, isNew));
                }
            } catch (Exception ex) {
                // Errors are only logged. The helper is still released, and onComplete still runs.
                ex.printStackTrace();
            } finally {
                if (helper != null) OpenHelperManager.releaseHelper();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            onComplete(intent, data, currentUserId);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onComplete(intent, data, currentUserId);
        }

        public abstract void onComplete(Intent intent, Bundle data, int userId);
    }
}
