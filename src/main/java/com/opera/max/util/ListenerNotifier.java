package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells a listener of an event on the looper of the thread that made the notifier: each
 * notifyListener() call runs onNotify() there, once for calls that come before it runs.
 */
public abstract class ListenerNotifier {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable notifier = this::onNotify;

    public void notifyListener() {
        handler.removeCallbacks(notifier);
        handler.post(notifier);
    }

    protected abstract void onNotify();
}
