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
        if (!tasks.contains(task)) tasks.add(task);
    }

    public boolean unregister(TimedTask task) {
        task.setQueue(null);
        return tasks.remove(task);
    }

    public void updateAll(Map<Long, List<ConnectionEntry>> entries) {
        for (TimedTask task : new ArrayList<>(tasks)) task.update(entries);
    }

    public void notifyEvent(NetworkState.NetworkSnapshot event) {
        for (TimedTask task : new ArrayList<>(tasks)) task.onEvent(event);
    }
}
