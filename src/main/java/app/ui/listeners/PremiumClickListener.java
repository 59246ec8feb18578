/*
 * Forwards every click, with the clicked view, to the static PremiumFragment.handleClick for the
 * fragment captured at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumClickListener implements View.OnClickListener {
    public final PremiumFragment fragment;

    public PremiumClickListener(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void onClick(View view) {
        PremiumFragment.handleClick(fragment, view);
    }
}
