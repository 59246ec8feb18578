/*
 * Relays PlanManager overlay-change notifications to the static
 * PremiumFragment.handleOverlayChanged, passing the fragment held since construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;
import com.opera.max.web.PlanManager;

public final class PremiumStateListener implements PlanManager.OverlayListener {
    public final PremiumFragment fragment;

    public PremiumStateListener(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void onOverlayChanged() {
        PremiumFragment.handleOverlayChanged(fragment);
    }
}
