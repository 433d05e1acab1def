/*
 * Runs a two-stage refresh: it fetches chats, then optionally fetches user ratings, then launches
 * a completion intent from the caller's activity. One shared instance holds the running tasks, the
 * pending intent, the context and an optional progress dialog. A non-null task field marks work in
 * progress, so startProcess refuses a new call until both fields are cleared. Each task's
 * onPostExecute hands off to the next stage. Cancellation, through cancel() or the dialog's cancel
 * listener, clears the fields and dismisses the dialog without firing the intent.
 */
package com.zalsano.betonvereniging.studiedag.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.tasks.FetchMMUserRatingsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetChatsTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;

import java.util.Map;

/**
 * Networking-related content update starter.
 */
public class UpdateNetworkingController {

    /**
     * Extra key read from the completion intent; when present, its string is sent to analytics
     * before the activity starts.
     */
    public static final String ARG_ANALYTICS_TITLE = "analytics_title";

    /**
     * Created once by getInstance and shared by all callers, so its fields carry state from one
     * call to the next.
     */
    private static UpdateNetworkingController instance;

    private CustomProgressDialog dialog;
    private GetChatsTask getChatsTask;
    private FetchMMUserRatingsTask fetchRatingsTask;

    private Intent onCompletionIntent;
    private boolean needUpdateRatings;
    private Context context;

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static UpdateNetworkingController getInstance() {
        if (instance == null) {
            synchronized (UpdateNetworkingController.class) {
                if (instance == null) {
                    instance = new UpdateNetworkingController();
                }
            }
        }

        return instance;
    }

    private UpdateNetworkingController() {

    }

    /**
     * True while either stage's task field is set; each field is nulled on completion or
     * cancellation.
     */
    public boolean isInProgress() {
        return getChatsTask != null || fetchRatingsTask != null;
    }

    /**
     * Each field is nulled right after its task is cancelled, so the tasks' onCancelled callbacks
     * fail their identity check and skip cleanup; the dialog is dismissed here instead.
     */
    public void cancel() {
        if (getChatsTask != null) {
            getChatsTask.cancel(true);
            getChatsTask = null;
        }

        if (fetchRatingsTask != null) {
            fetchRatingsTask.cancel(true);
            fetchRatingsTask = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Throws IllegalStateException while a run is active. A null intentToFire means nothing is
     * launched at the end; a non-null one requires context to be a BaseActivity, because
     * startIntent casts it.
     */
    public void startProcess(Context context, boolean needUpdateRatings, Intent intentToFire, boolean needShowProgress) {
        if (isInProgress()) {
            throw new IllegalStateException("Previous request is still being processed");
        }

        this.onCompletionIntent = intentToFire;
        this.context = context;
        this.needUpdateRatings = needUpdateRatings;

        if (needShowProgress) {
            startProgress(context);
        }

        getChatsTask = new GetChatsTask(context, false) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The second stage is started before this field is cleared, so isInProgress does
                // not report false between the two stages when ratings are fetched.
                goSecondStage();
                getChatsTask = null;
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                // Only cleans up if this task is still the registered one; after cancel() the
                // field is already null and the dialog already gone.
                if (getChatsTask == this) {
                    getChatsTask = null;
                    resetProcessDismissProgress();
                }
            }
        };

        getChatsTask.execute();
    }

    /**
     * With needUpdateRatings false, the intent fires at once; otherwise it fires only after the
     * ratings task posts its result.
     */
    private void goSecondStage() {
        if (needUpdateRatings) {
            fetchRatingsTask = new FetchMMUserRatingsTask(context, 0, false, false) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Map<String, Object> result) {
                    super.onPostExecute(result);
                    // Cleared before the intent fires, so isInProgress is already false when the
                    // next screen starts.
                    fetchRatingsTask = null;
                    startIntent(onCompletionIntent);
                    resetProcessDismissProgress();
                }

                @Override
                protected void onCancelled(Map<String, Object> result) {
                    super.onCancelled(result);
                    if (fetchRatingsTask == this) {
                        fetchRatingsTask = null;
                        resetProcessDismissProgress();
                    }
                }
            };

            fetchRatingsTask.safeExecute();
        }  else {
            startIntent(onCompletionIntent);
            resetProcessDismissProgress();
        }

    }

    /**
     * Uses request code 0; the cast fails unless the stored context is a BaseActivity.
     */
    private void startIntent(Intent intent) {
        if (intent != null) {

            String analyticsTitle = intent.getStringExtra(ARG_ANALYTICS_TITLE);
            if (analyticsTitle != null) {
                ActivityUnits.sendGoogleAnalytics(context, analyticsTitle);
            }

            ((BaseActivity) context).startActivityForResult(intent, 0);
        }
    }

    private void startProgress(Context ctx) {
        dialog = new CustomProgressDialog(ctx);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The shared instance is this same object, so both tasks are cancelled and the
                // dialog dropped.
                instance.cancel();
            }
        });
    }

    /**
     * Clears only the intent and the dialog; task fields are nulled by the callers, and context
     * and needUpdateRatings stay until the next startProcess overwrites them.
     */
    private void resetProcessDismissProgress() {
        onCompletionIntent = null;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
