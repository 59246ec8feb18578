package com.opera.max.web;

import android.os.Handler;
import android.os.Looper;

/**
 * Hears, on its handler's thread, that a running query (a TimedTask) has new results to read.
 */
public abstract class HandlerQueue {
    private final Handler handler;

    /** On the calling thread's looper, or the main one. */
    public HandlerQueue() {
        this(new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()));
    }

    public HandlerQueue(Handler handler) {
        this.handler = handler;
    }

    public abstract void onExpired(TimedTask task);

    Handler getHandler() {
        return handler;
    }
}
