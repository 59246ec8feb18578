/*
 * Runnable that DelayedTask posts on the main handler; running it runs and clears the owner's
 * pending task.
 */
package com.opera.max.util;

public final class PendingTaskRunnable implements Runnable {

    public final DelayedTask owner;

    public PendingTaskRunnable(DelayedTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DelayedTask.runPendingOf(owner);
    }
}
