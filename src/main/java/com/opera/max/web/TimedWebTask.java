/*
 * Captures the arguments for a later AsyncWebManager.invokeSet call, so the call can run as a
 * Runnable. run forwards the owner, time, flag, handler and callback unchanged.
 */
package com.opera.max.web;

import android.os.Handler;

public final class TimedWebTask implements Runnable {
    public final AsyncWebManager owner;
    public final long time;
    public final boolean flag;
    public final Handler handler;
    public final AsyncWebManager.SetCallback callback;

    public TimedWebTask(AsyncWebManager owner, long time, boolean flag, Handler handler, AsyncWebManager.SetCallback callback) {
        this.owner = owner;
        this.time = time;

        this.flag = flag;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeSet(owner, time, flag, handler, callback);
    }
}
