package com.opera.max.util;

import android.os.Looper;

/**
 * A LooperTask that calls one listener: subclasses hand getListener() the event in their hook.
 */
public class ListenerTask<T> extends LooperTask {
    private final T listener;

    public ListenerTask(T listener) {
        this.listener = listener;
    }

    public ListenerTask(T listener, Looper looper) {
        super(looper);
        this.listener = listener;
    }

    public T getListener() {
        return listener;
    }
}
