package com.opera.max.util;

/**
 * The TaskQueue of listener tasks under the names its users call it by.
 */
public class TimerRegistry extends TaskQueue {

    public void addListener(ListenerTask listenerTask) {
        add(listenerTask);
    }

    public boolean removeListener(Object owner) {
        return removeByOwner(owner);
    }

    public boolean remove(Object owner) {
        return removeByOwner(owner);
    }

    public void dispatch() {
        fireAll();
    }

    public void notifyListeners() {
        fireAll();
    }

    public void dispatchDelayed(long delay) {
        scheduleAll(delay);
    }
}
