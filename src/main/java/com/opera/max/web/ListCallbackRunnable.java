/*
 * Wraps a ListCallback and its list as a Runnable; run() passes both to
 * AsyncWebManager.invokeListCallback.
 */
package com.opera.max.web;

import java.util.List;

public final class ListCallbackRunnable implements Runnable {
    public final AsyncWebManager.ListCallback task;
    public final List items;

    public ListCallbackRunnable(AsyncWebManager.ListCallback task, List items) {
        this.task = task;
        this.items = items;
    }

    @Override
    public final void run() {
        AsyncWebManager.invokeListCallback(this.task, this.items);
    }
}
