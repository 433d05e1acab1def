/*
 * Downloads files one at a time on a single background thread and reports progress to delegates on
 * the main thread. scheduleFileLoadTask appends a task to a FIFO queue unless a task with the same
 * fileEntityId is already queued or running, then wakes the worker; the worker removes tasks in
 * order, calls loadFile, and posts started and completed messages. The queue and the worker's
 * current task share the mTasksQueue monitor, while the list of weak delegate references is
 * touched only on the main thread. Every message carries a new FileLoadTask built from the task,
 * and the constructor starts the worker as soon as the singleton is first created.
 */
package com.zalsano.betonvereniging.studiedag.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FilesLoadController {
    private static final String TAG = "LoadPDF";
    private static final int MSG_TASK_SCHEDULED = 1;
    private static final int MSG_TASK_STARTED = 2;
    private static final int MSG_TASK_COMPLETED = 3;

    private static FilesLoadController instance;

    /**
     * FIFO of pending tasks; its monitor also guards the worker's current task and is the object
     * the worker waits on.
     */
    private final LinkedList<FileLoadTask> mTasksQueue = new LinkedList<>();
    private final UiNotificationHandler mReportHandler = new UiNotificationHandler(Looper.getMainLooper());
    /**
     * Weak references, so a registered delegate is not kept alive by this singleton; read and
     * changed only on the main thread.
     */
    private List<WeakReference<Delegate>> mDelegateReferences = new ArrayList<>();
    private final WorkerThread mWorkerThread = new WorkerThread();

    public static FilesLoadController getInstance() {
        if (instance == null) {
            synchronized (FilesLoadController.class) {
                if (instance == null) {
                    instance = new FilesLoadController();
                }
            }
        }
        return instance;
    }

    private FilesLoadController() {
        mWorkerThread.start();
    }

    /**
     * Returns the queue size: after adding when the task is new, or as seen at the check when it
     * is a duplicate. For example, with two tasks queued and a new id the result is 3; if the id
     * is already queued it is 2 and nothing is scheduled.
     */
    public int scheduleFileLoadTask(FileLoadTask task) {
        int countQueue;
        boolean inProgress;
        synchronized (mTasksQueue) {
            countQueue = mTasksQueue.size();
            inProgress = false;
            for (FileLoadTask t : mTasksQueue) {
                if (t.getFileEntityId() == task.getFileEntityId()) {
                    inProgress = true;
                    break;
                }
            }
        }

        if (!inProgress) {
            inProgress = mWorkerThread.getCurrentExecutedTaskId() == task.fileEntityId;
        }

        if (!inProgress) {
            synchronized (mTasksQueue) {
                Log.d(TAG, "Put new task in the queue. ID=" + task.getFileEntityId());
                mTasksQueue.addLast(task);
                countQueue = mTasksQueue.size();
                // Wakes the worker if it is blocked in wait() on an empty queue.
                mTasksQueue.notify();
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_SCHEDULED, new FileLoadTask(task)));
            }
        }

        return countQueue;
    }

    /**
     * True when the id is queued or running; -1 is the worker's idle marker, so an id of -1
     * matches it whenever no task runs.
     */
    public boolean isTaskInProgress(int fileEntityId) {
        synchronized (mTasksQueue) {
            for (FileLoadTask task : mTasksQueue) {
                if (task.getFileEntityId() == fileEntityId) {
                    return true;
                }
            }
        }
        return mWorkerThread.getCurrentExecutedTaskId() == fileEntityId;
    }

    public void registerDelegate(Delegate d) {
        // Main-thread only because the delegate list is an unsynchronized ArrayList that the
        // handler also reads on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        // A null delegate is ignored; the same delegate registered twice gets two references and
        // therefore each callback twice.
        if (d != null) {
            WeakReference<Delegate> ref = new WeakReference<>(d);
            mDelegateReferences.add(ref);
        }
    }

    public void unregisterDelegate(Delegate d) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        if (d != null) {
            // Removes every reference to this delegate, including duplicates, and also prunes
            // references whose delegate has been collected.
            Set<WeakReference<Delegate>> toRemove = new HashSet<>(mDelegateReferences.size());
            for (WeakReference<Delegate> ref : mDelegateReferences) {
                Delegate del = ref.get();
                if (del != null && del == d) {
                    toRemove.add(ref);
                } else if (del == null) {
                    toRemove.add(ref);
                }
            }
            mDelegateReferences.removeAll(toRemove);
        }
    }

    /**
     * Load file from the Internet and puts it to the <b>fDest</b>. Blocking and long running operation.
     *
     * @param link  - URL of the file to load
     * @param fDest - destination file
     * @throws java.io.IOException
     */
    public static void loadFile(String link, File fDest) throws IOException {
        //Make local version of the file to make sure we are not going to rely
        // on overwriting the fDest in case of a network problem.
        long timeBegin = System.currentTimeMillis();

        File fTemp;
        // Picks a random UUID name in the destination directory that does not exist yet, so the
        // download never writes into fDest or another file directly.
        do {
            fTemp = new File(fDest.getParent(), UUID.randomUUID().toString());
            Log.d(TAG, "Worker thread: Tmp file name - " + fTemp.getAbsolutePath());
        } while (fTemp.exists());

        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "*/*");
        httpHeaders.put("Content-Type", "application/pdf");
        NetworkRequest request = new NetworkRequest(link, null, NetworkRequest.Method.GET, httpHeaders);

        Log.d(TAG, "Worker thread: Do load request!");
        // If the download or copy throws, the temp file is still deleted and the exception reaches
        // the caller, skipping the delay below.
        try {
            Network.downloadFile(fTemp, request);

            Log.d(TAG, "Worker thread: Copy loaded file to destination - " + fDest.getAbsolutePath());
            FilesUtils.copyFile(fTemp, fDest, Long.MAX_VALUE);
        } finally {
            fTemp.delete();
        }

        long timeDiff = System.currentTimeMillis() - timeBegin;
        // Pads a successful load to at least four seconds; for example, a 1500 ms load sleeps
        // another 2500 ms. An interrupt ends the pause early and is only printed.
        if (timeDiff < 4000) {
            try {
                Thread.sleep(4000 - timeDiff);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Worker thread: Done loading file.");
    }

    public static class FileLoadTask {
        private int fileEntityId;
        private String fileEntityLink;
        private File localFile;

        /**
         * Builds a separate task from the given one; the scheduled, started and completed messages
         * each carry one made this way.
         */
        public FileLoadTask(FileLoadTask from) {
            fileEntityId = from.fileEntityId;
            fileEntityLink = new String(from.fileEntityLink);
            localFile = new File(new String(from.localFile.getAbsolutePath()));
        }

        public FileLoadTask(int fileEntityId, String fileEntityLink, File localFile) {
            this.fileEntityId = fileEntityId;
            this.fileEntityLink = fileEntityLink;
            this.localFile = localFile;
        }

        public int getFileEntityId() {
            return fileEntityId;
        }

        public String getFileEntityLink() {
            return fileEntityLink;
        }

        public File getFileEntityLocalName() {
            return localFile;
        }
    }

    /**
     * Callbacks are delivered on the main thread by UiNotificationHandler.
     */
    public interface Delegate {
        void onTaskScheduled(int fileEntityId, String fileEntityLink);

        void onTaskStarted(int fileEntityId, String fileEntityLink);

        void onTaskCompleted(int fileEntityId, boolean success, String fileEntityLink);
    }

    private class UiNotificationHandler extends Handler {

        public UiNotificationHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Iterates over a snapshot, so a delegate may register or unregister from inside a
            // callback without breaking this loop; cleared references are skipped.
            for (WeakReference<Delegate> ref : new ArrayList<>(mDelegateReferences)) {
                Delegate listener = ref.get();
                if (listener != null) {
                    FileLoadTask task = (FileLoadTask) msg.obj;
                    switch (msg.what) {
                        case MSG_TASK_COMPLETED:
                            Log.d(TAG, "UI Handler - MSG_TASK_COMPLETED");
                            // The worker stores success in arg1 as 1 or 0, so any positive value
                            // means the load succeeded.
                            listener.onTaskCompleted(task.getFileEntityId(), msg.arg1 > 0,
                                    task.getFileEntityLink());
                            break;
                        case MSG_TASK_SCHEDULED:
                            Log.d(TAG, "UI Handler - MSG_TASK_SCHEDULED");
                            listener.onTaskScheduled(task.getFileEntityId(),
                                    task.getFileEntityLink());
                            break;
                        case MSG_TASK_STARTED:
                            Log.d(TAG, "UI Handler - MSG_TASK_STARTED");
                            listener.onTaskStarted(task.getFileEntityId(),
                                    task.getFileEntityLink());
                            break;
                    }
                }
            }
        }
    }

    private class WorkerThread extends Thread {

        private FileLoadTask mCurrentProcessingTask;

        /**
         * Returns -1 while no task is running; read under the queue lock so it agrees with the
         * queue contents.
         */
        public int getCurrentExecutedTaskId() {
            synchronized (mTasksQueue) {
                return mCurrentProcessingTask != null ? mCurrentProcessingTask.getFileEntityId() : -1;
            }
        }

        @Override
        public void run() {
            Log.e(TAG, "Worker thread started!!!");
            while (true) {
                FileLoadTask localCurrTask;
                synchronized (mTasksQueue) {
                    Log.w(TAG, "Worker thread: start waiting for a task...");
                    // Waits in a loop because wait() can return while the queue is still empty; an
                    // interrupt is printed and waiting continues.
                    while (mTasksQueue.isEmpty()) {
                        try {
                            mTasksQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    localCurrTask = mTasksQueue.removeFirst();
                    Log.w(TAG, "Worker thread: got new task. ID=" + localCurrTask.getFileEntityId()
                            + ",  file - " + localCurrTask.getFileEntityLink());
                    // Set in the same locked block as the removal, so a task is never seen as
                    // neither queued nor running and duplicate checks cannot miss it.
                    mCurrentProcessingTask = localCurrTask;
                }

                // Sent before loading and on the same handler as the completion message, so
                // delegates always receive started before completed for a task.
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_STARTED,
                        new FileLoadTask(localCurrTask)));
                boolean success = true;
                try {
                    loadFile(localCurrTask.getFileEntityLink(), localCurrTask.getFileEntityLocalName());
                } catch (Exception ex) {
                    Log.e(TAG, "Worker thread: Error loading file - " + ex.getMessage());
                    ex.printStackTrace();
                    success = false;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Cleared under the lock before the completion is posted, so isTaskInProgress
                // already returns false for this id when delegates hear that it completed.
                synchronized (mTasksQueue) {
                    mCurrentProcessingTask = null;
                }
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_COMPLETED,
                        success ? 1 : 0, 0, new FileLoadTask(localCurrTask)));

            }
        }
    }
}
