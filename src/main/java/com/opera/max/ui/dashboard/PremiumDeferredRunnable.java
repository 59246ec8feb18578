/*
 * Postable wrapper around the static PremiumFragment.SignInHeaderView.runDeferred, supplying the
 * click listener and view fixed at construction each time it runs.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumDeferredRunnable implements Runnable {
    public final View.OnClickListener listener;
    public final View view;

    public PremiumDeferredRunnable(View.OnClickListener onClickListener, View view) {
        this.listener = onClickListener;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PremiumFragment.SignInHeaderView.runDeferred(this.listener, this.view);
    }
}
