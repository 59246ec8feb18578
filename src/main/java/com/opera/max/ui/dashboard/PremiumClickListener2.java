package com.opera.max.ui.dashboard;

import android.view.View;

/**
 * Click listener that routes each click on its view, together with the captured SignInHeaderView,
 * to the static PremiumFragment.SignInHeaderView.onHeaderClick.
 */
public final class PremiumClickListener2 implements View.OnClickListener {
    public final PremiumFragment.SignInHeaderView header;

    public PremiumClickListener2(PremiumFragment.SignInHeaderView header) {
        this.header = header;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PremiumFragment.SignInHeaderView.onHeaderClick(this.header, view);
    }
}
