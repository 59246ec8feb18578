/*
 * Runnable that keeps an AsyncWebManager, a key string, a Handler and an InfoCallback, and passes
 * all four unchanged, in that order, to AsyncWebManager.invokeInfo when run.
 */
package com.opera.max.web;

import android.os.Handler;

public final class StringHandlerTask implements Runnable {
    public final AsyncWebManager owner;
    public final String key;
    public final Handler handler;
    public final AsyncWebManager.InfoCallback callback;

    public StringHandlerTask(final AsyncWebManager webManager, final String key, final Handler handler, final AsyncWebManager.InfoCallback callback) {
        this.owner = webManager;
        this.key = key;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeInfo(this.owner, this.key, this.handler, this.callback);
    }
}
