/*
 * Holds ListenerTasks in insertion order and runs or cancels them as a group. Every method locks
 * the instance, so adding, scheduling and removing never interleave.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue implements TimerGroup {
    private final List<ListenerTask> listeners = new ArrayList<>();

    public synchronized void add(ListenerTask listenerTask) {
        listeners.add(listenerTask);
    }

    public synchronized boolean isEmpty() {
        return listeners.isEmpty();
    }

    public synchronized void scheduleAll(long delay) {
        for (ListenerTask listenerTask : listeners) {
            // A delay of zero or less posts the task at once instead of scheduling it.
            if (delay > 0) {
                listenerTask.schedule(delay);
            } else {
                listenerTask.post();
            }
        }
    }

    public synchronized void fireAll() {
        for (ListenerTask listenerTask : listeners) {
            listenerTask.post();
        }
    }

    public synchronized boolean removeByOwner(Object owner) {
        for (int i = 0; i < listeners.size(); i++) {
            ListenerTask task = listeners.get(i);
            // The owner is matched by identity; only the first match is cancelled and removed, so
            // later tasks of the same owner stay.
            if (task.getListener() == owner) {
                task.cancel();
                listeners.remove(i);
                return true;
            }
        }

        return false;
    }
}
