package app.token;

import X2.i_2;

/**
 * Posted by TokenDeleter.delay. It runs completeTask on the given i_2 when the delay ends.
 */
public final class CompleteTask implements Runnable {
    public final i_2 task;

    public CompleteTask(i_2 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TokenDeleter.completeDelayed(task);
    }
}
