package com.opera.max.web;

import android.content.Context;

/**
 * The process-wide state of the first-connection task: the task itself and whether it may run.
 */
public class TaskState {
    private static TaskState instance;
    private final TaskHolder taskHolder = new TaskHolder();

    private TaskState() {
    }

    public static synchronized TaskState of(Context context) {
        if (instance == null)
            instance = new TaskState();
        return instance;
    }

    public TaskHolder getTaskHolder() {
        return taskHolder;
    }

    /**
     * Turns the task on or off; with cancelRetry, turning it off also drops the retry it has
     * scheduled.
     */
    public void setEnabled(boolean enabled, boolean cancelRetry) {
        taskHolder.setEnabled(enabled, cancelRetry);
    }
}
