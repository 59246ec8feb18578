/*
 * Captures the arguments for a later AsyncWebManager.invokeDeleteKeyed call, so the call can be
 * posted and run as a Runnable. run passes the owner, time, tag, handler and callback on
 * unchanged.
 */
package com.opera.max.web;

import android.os.Handler;

public final class WebTaskRunnable implements Runnable {
    public final AsyncWebManager owner;
    public final long time;
    public final String tag;
    public final Handler handler;
    public final AsyncWebManager.DeleteCallback callback;

    public WebTaskRunnable(AsyncWebManager owner, long time, String tag, Handler handler, AsyncWebManager.DeleteCallback callback) {
        this.owner = owner;
        this.time = time;
        this.tag = tag;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeDeleteKeyed(owner, time, tag, handler, callback);
    }
}
