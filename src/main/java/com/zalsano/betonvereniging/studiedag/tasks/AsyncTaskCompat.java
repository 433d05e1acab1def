package com.zalsano.betonvereniging.studiedag.tasks;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * AsyncTask with safeExecute, which runs the task in parallel with the others like
 * BaseAsyncTask.execute does, but never fails to start it.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The thread pool's queue is bounded and throws when full; a task it refuses runs on a
     * single fallback thread instead, after the tasks queued there.
     */
    private static final Executor FALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final Executor SAFE_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            try {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
            } catch (RejectedExecutionException e) {
                FALLBACK_EXECUTOR.execute(command);
            }
        }
    };

    @SafeVarargs
    public final AsyncTaskCompat<Params, Progress, Result> safeExecute(Params... params) {
        executeOnExecutor(SAFE_EXECUTOR, params);
        return this;
    }
}
