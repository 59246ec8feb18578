/*
 * Runnable capturing a click listener and a view; when run it hands both to the static
 * PremiumFragment.SignInHeaderView.runDeferredClick, letting that call be posted for later.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumDeferredClickRunnable implements Runnable {
    public final View.OnClickListener listener;
    public final View view;

    public PremiumDeferredClickRunnable(View.OnClickListener onClickListener, View view) {
        this.listener = onClickListener;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PremiumFragment.SignInHeaderView.runDeferredClick(this.listener, this.view);
    }
}
