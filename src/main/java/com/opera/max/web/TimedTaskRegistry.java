/*
 * Holds the queries that take live traffic and network changes, and wires each one to its queue.
 * register sets the queue and back-reference before listing the task. unregister clears them,
 * which also cancels a notice already posted. The broadcasts walk a copy, so a task may unregister
 * during one.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The running queries that take live traffic and network changes, each with the queue it tells.
 */
public class TimedTaskRegistry {
    private final List<TimedTask> tasks = new ArrayList<>();

    public void register(TimedTask task, HandlerQueue queue) {
        task.setQueue(queue);
        task.setRegistry(this);
        synchronized (tasks) {
            // A task registered twice is listed once but keeps the newer queue.
            if (!tasks.contains(task)) tasks.add(task);
        }
    }

    public boolean unregister(TimedTask task) {
        task.setQueue(null);
        task.setRegistry(null);
        synchronized (tasks) {
            return tasks.remove(task);
        }
    }

    public void updateAll(Map<Long, List<ConnectionEntry>> entries) {
        // The result of update is not used here.
        for (TimedTask task : snapshot()) task.update(entries);
    }

    public void notifyEvent(NetworkState.NetworkSnapshot event) {
        for (TimedTask task : snapshot()) task.onEvent(event);
    }

    private List<TimedTask> snapshot() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }
}
