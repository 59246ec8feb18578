/*
 * Runnable that keeps a view holder and a context and, when run, passes both unchanged to the
 * static startSaSignIn, so null fields reach that method as they are.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;

public final class SaSignInTask implements Runnable {
    public final VpnFragment.LocationAdapter.ActionViewHolder saHandler;
    public final Context appContext;

    public SaSignInTask(VpnFragment.LocationAdapter.ActionViewHolder saHandler, Context appContext) {
        this.saHandler = saHandler;
        this.appContext = appContext;
    }

    @Override
    public final void run() {
        VpnFragment.LocationAdapter.ActionViewHolder.startSaSignIn(saHandler, appContext);
    }
}
