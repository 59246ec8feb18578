/*
 * Runnable that keeps a ClearCallback and a time value, and hands both to
 * AsyncWebManager.invokeClear when run.
 */
package com.opera.max.web;

public final class ExpiryTask implements Runnable {
    public final AsyncWebManager.ClearCallback owner;
    public final long time;

    public ExpiryTask(final AsyncWebManager.ClearCallback callback, final long time) {
        this.owner = callback;
        this.time = time;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeClear(this.owner, this.time);
    }
}
