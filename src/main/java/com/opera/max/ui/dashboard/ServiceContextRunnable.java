/*
 * Captures an ActionViewHolder and a Context so that a deferred run() can call the static
 * showActionDialog with both.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;

public final class ServiceContextRunnable implements Runnable {

    /**
     * The holder must be stored explicitly because showActionDialog is static and has no instance
     * of its own.
     */
    public final VpnFragment.LocationAdapter.ActionViewHolder owner;
    public final Context context;

    public ServiceContextRunnable(VpnFragment.LocationAdapter.ActionViewHolder owner, Context context) {

        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        VpnFragment.LocationAdapter.ActionViewHolder.showActionDialog(this.owner, this.context);
    }
}
