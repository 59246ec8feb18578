/*
 * Runnable that keeps a ResultCallback, a boolean and a name, and hands all three to
 * AsyncWebManager.invokeToggle when run.
 */
package com.opera.max.web;

public final class DeferredCallTask implements Runnable {
    public final AsyncWebManager.ResultCallback owner;
    public final boolean flag;
    public final String name;

    public DeferredCallTask(final AsyncWebManager.ResultCallback callback, final boolean flag, final String name) {
        this.owner = callback;
        this.flag = flag;
        this.name = name;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeToggle(this.owner, this.flag, this.name);
    }
}
