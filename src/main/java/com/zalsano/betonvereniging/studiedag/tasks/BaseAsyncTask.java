/*
 * Base for background tasks that take no input and can optionally show a cancellable progress
 * dialog. The dialog is created only when the subclass asks for it. Cancelling the dialog cancels
 * the task, and the dialog is dismissed when a result is delivered.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;

public abstract class BaseAsyncTask<T> extends AsyncTask<Void, Void, T> {

    public static final String KEY_VERSION = "{version}";
    private boolean isNeedProgress = false;
    private CustomProgressDialog progress;
    private Context context;

    public BaseAsyncTask() {
    }

    public BaseAsyncTask(Context context) {
        this.context = context;
    }

    protected BaseAsyncTask(Context context, boolean isNeedProgress) {
        this.context = context;
        this.isNeedProgress = isNeedProgress;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        if (isNeedProgress) {
            // A subclass that overrides onPreExecute or onPostExecute has to call super, or the
            // dialog is never created or never dismissed.
            progress = new CustomProgressDialog(context);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) may interrupt the worker thread. A cancelled task skips
                    // onPostExecute, so the dialog reference is dropped here instead.
                    cancel(true);
                    progress = null;
                }
            });
        }
    }

    @Override
    protected void onPostExecute(T t) {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @SuppressLint("NewApi")
    public AsyncTask execute() {
        // Runs on the shared thread pool, so several tasks can run side by side instead of one
        // after another on the default serial executor.
        return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
