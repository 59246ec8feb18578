/*
 * Holds one Handler on the main looper, made on first use. get() and getInstance() give the same
 * instance, and getHandler() and handler() the same handler.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The one handler of the main thread, shared by the app.
 */
public final class MainThread {
    private static MainThread instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    /**
     * Synchronized so that first calls racing from several threads still make only one instance.
     */
    public static synchronized MainThread getInstance() {
        if (instance == null) {
            instance = new MainThread();
        }
        return instance;
    }

    public static MainThread get() {
        return getInstance();
    }

    public Handler getHandler() {
        return handler;
    }

    public Handler handler() {
        return handler;
    }
}
