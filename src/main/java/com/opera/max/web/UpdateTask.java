/*
 * Runnable that keeps an AsyncWebManager, a start time, a force flag, a Handler and a
 * ClearCallback, all fixed at construction. When run, it passes all five unchanged, in that order,
 * to AsyncWebManager.invokeClearWithHandler.
 */
package com.opera.max.web;

import android.os.Handler;

public final class UpdateTask implements Runnable {
    public final AsyncWebManager owner;
    public final long startTime;
    public final boolean force;
    public final Handler handler;
    public final AsyncWebManager.ClearCallback callback;

    public UpdateTask(AsyncWebManager manager, final long startTime, final boolean force, final Handler handler, final AsyncWebManager.ClearCallback callback) {
        this.owner = manager;
        this.startTime = startTime;
        this.force = force;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeClearWithHandler(this.owner, this.startTime, this.force, this.handler, this.callback);
    }
}
