/*
 * Runnable that captures an ActionViewHolder and a Context at construction and, each time it runs,
 * passes both unchanged to ActionViewHolder.runDeferredRefresh.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;

import com.opera.max.ui.dashboard.ActionsFragment.ActionAdapter.ActionViewHolder;

public final class DeferredCardRefresh implements Runnable {
    public final Context context;
    public final ActionViewHolder owner;

    public DeferredCardRefresh(ActionViewHolder actionViewHolder, Context context) {
        this.owner = actionViewHolder;
        this.context = context;
    }

    @Override
    public final void run() {
        ActionViewHolder.runDeferredRefresh(this.owner, this.context);
    }
}
