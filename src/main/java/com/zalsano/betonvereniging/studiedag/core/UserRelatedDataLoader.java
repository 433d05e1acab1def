/*
 * Refreshes user-related data after a sync through a fixed chain of up to eight background tasks:
 * invitations, public events, ratings, matches, users, two notification fetches and teams.
 * startLoading reads once from the local database which modules are enabled. Each goStage method
 * then either runs a task whose onPostExecute calls the next stage, or skips straight to that
 * stage. Every cancellation handler jumps to prepareToFinish. A busy flag rejects overlapping runs
 * until finish clears it. When the diff update succeeded, a notification tracks progress from 70
 * to 100 percent and then shows a completion message; at the end, broadcasts announce matched
 * users and the diff update.
 */
package com.zalsano.betonvereniging.studiedag.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.FetchMMUserMatchesTask;
import com.zalsano.betonvereniging.studiedag.tasks.FetchMMUserRatingsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetInvitationsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetNotificationsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetPublicEventsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetTeamsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetUsersTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.Map;

public class UserRelatedDataLoader {

    private static UserRelatedDataLoader instance;

    /**
     * Whether the preceding diff update succeeded; it gates both the notification and the public
     * events stage.
     */
    private boolean diffUpdateSuccess;
    /**
     * Set when a run starts and cleared only in finish, after the final broadcasts.
     */
    private boolean busy;
    /**
     * Read by every stage and by updateNotification; nulled in finish.
     */
    private Context context;

    /**
     * Assigned on the thread that showNotification starts; updateNotification does nothing until
     * both this and the manager are set.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    //Flags for justify what needs to be loaded
    private boolean invitationsEnabled;
    private boolean eventsEnabled;
    private boolean teamsEnabled;
    private boolean suggestAndSwipeEnabled;

    /**
     * A value of -1 skips the invitations stage and the second notifications fetch. Because stage
     * 7 then goes straight to prepareToFinish, it also skips teams.
     */
    private int currentUserId;

    public static UserRelatedDataLoader getInstance() {
        if (instance == null) {
            synchronized (UserRelatedDataLoader.class) {
                if (instance == null) {
                    instance = new UserRelatedDataLoader();
                }
            }
        }

        return instance;
    }

    private UserRelatedDataLoader() {

    }

    /**
     * Returns false without doing anything if a run is already busy. Otherwise it returns busy as
     * it stands after goStage1 returns, which is false only if the whole chain already reached
     * finish synchronously.
     */
    public boolean startLoading(Context context, boolean diffUpdateSuccess) {
        boolean started = false;

        if (!busy) {
            busy = true;
            this.diffUpdateSuccess = diffUpdateSuccess;
            this.context = context;

            // The helper is released in finally, so a failing config or module query still frees
            // it; all flags are read once per run.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                invitationsEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");
                currentUserId = NetworkingUtils.getCurrentUserId();
                // A module counts as enabled if either query reports its id.
                eventsEnabled = dbHelper.getPreparedQueries().isModuleEnabled(27) ||
                        dbHelper.getPreparedQueries().isContentListContains(27);
                teamsEnabled = dbHelper.getPreparedQueries().isModuleEnabled(76) ||
                        dbHelper.getPreparedQueries().isContentListContains(76);
                suggestAndSwipeEnabled = dbHelper.getPreparedQueries().isModuleEnabled(55) ||
                        dbHelper.getPreparedQueries().isContentListContains(55);
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }


            // The notification is only shown after a successful diff update; updateNotification
            // checks the same flag.
            if (diffUpdateSuccess) {
                showNotification();
            }

            goStage1();
            started = busy;
        }
        return started;
    }

    /**
     * Maps steps 0 to 7 onto the 70–100 band the notification starts at: percent = 70 + step/7*30.
     * For example, step 3 gives 70 + 12.857 = 82 after truncation, and step 7 gives 100. Step 8
     * replaces the bar with the completion text.
     */
    private void updateNotification(int step) {
        if (diffUpdateSuccess && notificationBuilder != null && notificationManager != null) {
            int atStep = 70;

            int totalSteps = 7;
            if (step == 8) {
                //complete
                String message = context.getString(R.string.update_complete);

                // A max and progress of 0 with determinate mode removes the progress bar.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText(message);
                notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                Intent intent = new Intent();

                // Wraps an empty intent as the content action, with request code 2020 and
                // FLAG_UPDATE_CURRENT, so a later build with the same code updates that
                // PendingIntent instead of creating another.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntent(intent);
                PendingIntent contentIntent = stackBuilder.getPendingIntent(
                        2020,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                notificationBuilder.setContentIntent(contentIntent);

                // Same tag and id as the progress updates, so this replaces that notification
                // rather than adding a second one.
                notificationManager.notify(Global.EO_EVENT_CODE, DiffUpdateTask.DIFF_UPDATE_NOTIFICATION, notificationBuilder.build());
            } else {
                notificationBuilder.setProgress(100, (int) (atStep + (double) step / totalSteps * (100 - atStep)), false);
                notificationManager.notify(Global.EO_EVENT_CODE, DiffUpdateTask.DIFF_UPDATE_NOTIFICATION, notificationBuilder.build());
            }
        }
    }

    private void showNotification() {
        // Builds the notification off the calling thread; progress steps reported before it
        // assigns both fields are not shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = context.getString(R.string.diff_in_progress);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.diff_updating, context.getString(R.string.app_name)))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setAutoCancel(true);

                // Starts at 70 percent, the base from which updateNotification scales the
                // remaining steps.
                notificationBuilder.setProgress(100, 70, false);

                notificationManager.notify(Global.EO_EVENT_CODE, DiffUpdateTask.DIFF_UPDATE_NOTIFICATION, notificationBuilder.build());
            }
        }).start();
    }

    private void goStage1() {
        updateNotification(0);

        // Invitations need both the config flag and a known user.
        if (invitationsEnabled && currentUserId != -1) {
            new GetInvitationsTask(context) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Qualified with UserRelatedDataLoader.this to reach the loader's context; the
                    // broadcast tells listeners the invitations were refreshed before the chain
                    // moves on.
                    UserRelatedDataLoader.this.context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(UserRelatedDataLoader.this.context, "INVITATION_NOTIFICATION")));
                    goStage2();
                }

                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                    prepareToFinish();
                }
            }.execute();
        } else {
            goStage2();
        }
    }

    private void goStage2() {
        updateNotification(1);

        // Public events are fetched only after a successful diff update, even when the module is
        // enabled.
        if (eventsEnabled && diffUpdateSuccess) {
            new GetPublicEventsTask(context) {

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    goStage3();
                }

                @Override
                protected void onCancelled(Boolean aBoolean) {
                    super.onCancelled(aBoolean);
                    prepareToFinish();
                }

            }.execute();
        } else {
            goStage3();
        }
    }

    private void goStage3() {
        updateNotification(2);

        // The same suggest-and-swipe flag gates both this ratings fetch and the matches fetch in
        // stage 4.
        if (suggestAndSwipeEnabled) {
            new FetchMMUserRatingsTask(context, 0, false, false) {

                @Override
                protected void onPostExecute(Map<String, Object> result) {
                    super.onPostExecute(result);
                    goStage4();
                }

                @Override
                protected void onCancelled(Map<String, Object> result) {
                    super.onCancelled(result);
                    prepareToFinish();
                }
            }.safeExecute();
        } else {
            goStage4();
        }
    }

    private void goStage4() {
        updateNotification(3);

        if (suggestAndSwipeEnabled) {
            new FetchMMUserMatchesTask(context) {

                @Override
                protected void onPostExecute(List<Integer> matchedUsersIds) {
                    goStage5();
                }

                @Override
                protected void onCancelled() {
                    prepareToFinish();
                }
            }.safeExecute();
        } else {
            goStage5();
        }
    }

    private void goStage5() {
        updateNotification(4);

        // Users and the first notifications fetch run on every pass, whatever the flags.
        new GetUsersTask(context, false) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                goStage6();
            }

            @Override
            protected void onCancelled() {
                prepareToFinish();
            }
        }.execute();
    }

    private void goStage6() {
        updateNotification(5);

        new GetNotificationsTask(context, false, false, null) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                goStage7();
            }

            @Override
            protected void onCancelled() {
                prepareToFinish();
            }

        }.execute();
    }

    private void goStage7() {
        updateNotification(6);

        if (currentUserId != -1) {
            // Same task with its third argument set to true; it needs a known user, and without
            // one the chain ends here and skips teams.
            new GetNotificationsTask(context, false, true, null) {
                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    goStage8();
                }

                @Override
                protected void onCancelled() {
                    prepareToFinish();
                }

            }.execute();
        }  else {
            prepareToFinish();
        }
    }

    private void goStage8() {
        updateNotification(7);

        // Last stage; success and cancellation both end in prepareToFinish.
        if (teamsEnabled) {
            new GetTeamsTask(context, false) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    prepareToFinish();
                }

                @Override
                protected void onCancelled() {
                    prepareToFinish();
                }

            }.execute();
        } else {
            prepareToFinish();
        }
    }

    /**
     * Reached on normal completion and on any task's cancellation, so both broadcasts fire even
     * for a cancelled run.
     */
    private void prepareToFinish() {
        updateNotification(8);

        context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "MATCHED_USERS_NOTIFICATION")));
        context.sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(context, "action_diff_update")));
        finish();
    }

    /**
     * Clears busy so a new startLoading can begin; the context is dropped so the finished run
     * holds no reference to it.
     */
    private void finish() {
        context = null;
        busy = false;
    }
}
