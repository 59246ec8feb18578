/*
 * Click listener pairing a SignInHeaderView with another View.OnClickListener; each click hands
 * both and the clicked view to the static SignInHeaderView.onPairClick, which alone decides what
 * happens with the inner listener.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumPairClickListener implements View.OnClickListener {
    public final View.OnClickListener listener;
    public final PremiumFragment.SignInHeaderView header;

    public PremiumPairClickListener(PremiumFragment.SignInHeaderView header, View.OnClickListener onClickListener) {
        this.header = header;
        this.listener = onClickListener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PremiumFragment.SignInHeaderView.onPairClick(this.header, this.listener, view);
    }
}
