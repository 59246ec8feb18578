/*
 * Wraps a SetCallback and a time value as a Runnable; run() passes both to
 * AsyncWebManager.invokeSetCallback.
 */
package com.opera.max.web;

public final class TimedCallbackRunnable implements Runnable {
    public final AsyncWebManager.SetCallback task;
    public final long time;

    public TimedCallbackRunnable(AsyncWebManager.SetCallback task, long time) {
        this.task = task;
        this.time = time;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeSetCallback(this.task, this.time);
    }
}
