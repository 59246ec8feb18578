package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands events to listener tasks: each event (its id and data) goes to every task, in the order
 * added, on the task's looper. Every method locks on this dispatcher.
 */
public class EventDispatcher {
    private final List<MessageTask> tasks = new ArrayList<>();

    public synchronized void add(MessageTask task) {
        tasks.add(task);
    }

    public void addListener(MessageTask task) {
        add(task);
    }

    /** Removes and stops the task of that listener; whether there was one. */
    public synchronized boolean remove(Object listener) {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getListener() == listener) {
                tasks.remove(i).stop();
                return true;
            }
        }
        return false;
    }

    public boolean removeListener(Object listener) {
        return remove(listener);
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public void post(Object data, int id) {
        postDelayed(0L, data, id);
    }

    private synchronized void postDelayed(long delay, Object data, int id) {
        for (MessageTask task : tasks) {
            task.postEvent(id, data, delay);
        }
    }

    /** A result: its data, and success as event 1 (failure 0). */
    public void dispatch(Object data, boolean success) {
        post(data, success ? 1 : 0);
    }

    public void dispatchDelayed(long delay, Object data, boolean success) {
        postDelayed(delay, data, success ? 1 : 0);
    }
}
