package com.opera.max.util;

/**
 * A LooperTask that runs a task given to it: set the task, then schedule it. Setting another task,
 * or none, drops the one that was pending.
 */
public class DelayedTaskQueue extends LooperTask {
    private Runnable task;

    public void set(Runnable task) {
        cancel();
        this.task = task;
    }

    public void setTask(Runnable task) {
        set(task);
    }

    /** Drops the pending task (the argument is not used). */
    public void removeTasks(Object token) {
        set(null);
    }

    @Override
    protected void execute() {
        Runnable current = task;
        task = null;
        if (current != null) {
            current.run();
        }
    }
}
