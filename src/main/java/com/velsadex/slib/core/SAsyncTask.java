/*
 * Runs a Runnable on a background thread and reports completion through a handler, so
 * Callback.done runs where that handler delivers messages rather than on the worker. submit posts
 * a completion message after the runnable returns. TaskHandler holds the task only weakly and
 * drops the message if the task is gone. cancel interrupts the latest future and always notifies
 * canceled.
 */
package com.velsadex.slib.core;

import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SAsyncTask {
    private static final String TAG = "SAsyncTask";
    static final boolean DEBUG = false;

    private static final int MSG_ASYNC_RUN_OVER = 1;

    private final Callback mCallback;
    private final TaskHandler mTaskHandler;

    /**
     * Holds only the most recent submission, so cancel reaches just the last submitted work.
     */
    private Future<String> mFuture;

    public static abstract class Callback {
        public abstract void done();
        public void canceled() {

        }
    }

    public SAsyncTask(Callback callback) {
        if (DEBUG) log("new");
        mCallback = callback;
        mTaskHandler = new TaskHandler(this);
    }

    public void submit(Runnable runnable) {
        if (DEBUG) log("submit");
        // Each submit creates its own single-thread executor, so separate submissions can run at
        // the same time.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        if (DEBUG) log("worker | executorService=" + executorService);
        mFuture = executorService.submit(() -> {
            if (DEBUG) log("runOnExecutor");
            runnable.run();
            // Posted only if run returns normally; if the runnable throws, this line is skipped
            // and done is never called.
            Message.obtain(mTaskHandler, MSG_ASYNC_RUN_OVER, 0, 0).sendToTarget();
        }, "OK");
        if (DEBUG) log("worker | future=" + mFuture);
    }

    public void cancel() {
        if (DEBUG) log("cancel");
        if (mFuture != null) mFuture.cancel(true);
        // Called even when nothing was submitted or the work already finished.
        if (mCallback != null) mCallback.canceled();
    }

    public void release() {
        if (DEBUG) log("release");
        cancel();
    }

    private static class TaskHandler extends SHandler {
        /**
         * Weak so a pending message does not keep the task and its callback alive.
         */
        private final WeakReference<SAsyncTask> mRef;

        TaskHandler(SAsyncTask task) {
            mRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (mRef == null) return;
            SAsyncTask task = mRef.get();
            if (task == null) return;
            if (msg.what == MSG_ASYNC_RUN_OVER) {
                if (DEBUG) log("handleMessage | post execute");
                if (task.mCallback != null) task.mCallback.done();
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
