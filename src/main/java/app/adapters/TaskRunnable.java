/*
 * A Runnable that, when run, passes its stored gd instance to static gd.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.gd;

public final class TaskRunnable implements Runnable {
    public final gd task;

    public TaskRunnable(gd task) {
        this.task = task;
    }

    @Override
    public final void run() {
        gd.a(this.task);
    }
}
