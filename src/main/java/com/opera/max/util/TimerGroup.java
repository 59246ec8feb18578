package com.opera.max.util;

/**
 * A group of listener tasks that are fired together.
 */
public interface TimerGroup {
    void add(ListenerTask listenerTask);

    boolean isEmpty();

    void scheduleAll(long delay);

    void fireAll();

    boolean removeByOwner(Object owner);
}
