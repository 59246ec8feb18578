/*
 * Stateless click listener passing only the clicked view to the static
 * PremiumFragment.SignInHeaderView.onViewClick.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumViewClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PremiumFragment.SignInHeaderView.onViewClick(view);
    }
}
