/*
 * Click listener wrapping another View.OnClickListener together with a SignInHeaderView; each
 * click goes to the static SignInHeaderView.onWrappedClick, which receives the header, the wrapped
 * listener and the clicked view.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumWrappedClickListener implements View.OnClickListener {
    public final View.OnClickListener listener;
    public final PremiumFragment.SignInHeaderView header;

    public PremiumWrappedClickListener(PremiumFragment.SignInHeaderView header, View.OnClickListener onClickListener) {
        this.header = header;
        this.listener = onClickListener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PremiumFragment.SignInHeaderView.onWrappedClick(this.header, this.listener, view);
    }
}
