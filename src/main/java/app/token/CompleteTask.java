package app.token;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Posted by TokenDeleter.delay. It runs completeTask on the given completion source when the delay ends.
 */
public final class CompleteTask implements Runnable {
    public final TaskCompletionSource<Void> task;

    public CompleteTask(TaskCompletionSource<Void> task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TokenDeleter.completeDelayed(task);
    }
}
