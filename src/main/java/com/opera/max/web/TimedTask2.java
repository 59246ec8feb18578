/*
 * Runnable that keeps a DeleteCallback and a time value, and hands both to
 * AsyncWebManager.invokeDelete when run.
 */
package com.opera.max.web;

public final class TimedTask2 implements Runnable {
    public final AsyncWebManager.DeleteCallback owner;
    public final long time;

    public TimedTask2(final AsyncWebManager.DeleteCallback callback, final long time) {
        this.owner = callback;
        this.time = time;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeDelete(this.owner, this.time);
    }
}
