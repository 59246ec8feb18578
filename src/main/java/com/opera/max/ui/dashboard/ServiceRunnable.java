/*
 * Bundles an ActionViewHolder, a WebConnectionManager.StateFlags value and a Context so that
 * running it later calls the static updateActionState with all three, in that order.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import com.opera.max.web.WebConnectionManager;

public final class ServiceRunnable implements Runnable {

    public final VpnFragment.LocationAdapter.ActionViewHolder owner;
    /**
     * Stored by reference at construction and passed through unchanged when run() fires.
     */
    public final WebConnectionManager.StateFlags page;
    public final Context context;

    public ServiceRunnable(VpnFragment.LocationAdapter.ActionViewHolder owner, WebConnectionManager.StateFlags page, Context context) {
        this.owner = owner;
        this.page = page;
        this.context = context;
    }

    @Override
    public final void run() {
        VpnFragment.LocationAdapter.ActionViewHolder.updateActionState(this.owner, this.page, this.context);
    }
}
