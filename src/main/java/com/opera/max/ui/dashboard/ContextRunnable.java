/*
 * Wraps a Context in a Runnable so that a later run() call passes it to
 * ActionViewHolder.startAction.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;

public final class ContextRunnable implements Runnable {

    public final Context context;

    public ContextRunnable(Context context) {

        this.context = context;
    }

    @Override
    public final void run() {
        VpnFragment.LocationAdapter.ActionViewHolder.startAction(this.context);
    }
}
