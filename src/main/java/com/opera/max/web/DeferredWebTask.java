/*
 * Captures the arguments for a later AsyncWebManager.invokeSave call, so the call can be posted as
 * a Runnable and replayed. run hands every field to invokeSave unchanged, with the owner as the
 * first argument.
 */
package com.opera.max.web;

import android.os.Handler;

public final class DeferredWebTask implements Runnable {
    public final AsyncWebManager owner;
    public final long time;
    public final String tag;
    public final AuthTypes.HostState options;
    public final boolean forceRefresh;
    public final boolean notify;
    public final boolean silent;
    public final Handler handler;
    public final AsyncWebManager.ResultCallback callback;

    /**
     * The fields are final and public, so the captured arguments cannot change between creation
     * and run. The handler and callback are passed on as they are.
     */
    public DeferredWebTask(AsyncWebManager owner,
                           long time,
                           String tag,
                           AuthTypes.HostState options,
                           boolean forceRefresh,
                           boolean notify,
                           boolean silent,
                           Handler handler,
                           AsyncWebManager.ResultCallback callback) {
        this.owner = owner;
        this.time = time;
        this.tag = tag;
        this.options = options;
        this.forceRefresh = forceRefresh;
        this.notify = notify;
        this.silent = silent;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeSave(owner,
                time,
                tag,
                options,
                forceRefresh,
                notify,
                silent,
                handler,
                callback);
    }
}
