package com.opera.max.util;

import android.os.Handler;

/**
 * A LooperTask that also holds at most one pending runnable, run on the main-thread handler. The
 * fields are not synchronized.
 */
public class DelayedTask extends LooperTask {

    private Runnable pendingTask;
    private final Runnable timeoutRunnable = new PendingTaskRunnable(this);

    public static void runPendingOf(DelayedTask task) {
        task.executePending();
    }

    private void executePending() {
        if (pendingTask != null) {
            Runnable task = pendingTask;
            // Clearing this before run lets the task post a new pending task without that new task
            // being wiped afterwards.
            pendingTask = null;
            task.run();
        }
    }

    public void cancelPending() {
        Handler handler = MainThread.getInstance().getHandler();
        handler.removeCallbacks(timeoutRunnable);
        pendingTask = null;
    }

    public void postPending(Runnable task, long delayMillis) {
        // Removes the earlier timer, so a repost restarts the delay and only the newest task runs.
        cancelPending();
        pendingTask = task;

        Handler handler = MainThread.getInstance().getHandler();
        handler.postDelayed(timeoutRunnable, delayMillis);
    }
}
