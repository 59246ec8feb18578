/*
 * Listener on the payments manager's plan events. Each onChanged call passes the held fragment to
 * PremiumFragment.handlePlanState.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentCallbackB implements app.seldevo.PaymentsManager.PlanListener {
    public final PremiumFragment premiumFragment;

    public PremiumFragmentCallbackB(PremiumFragment premiumFragment) {
        this.premiumFragment = premiumFragment;
    }

    @Override
    public final void onChanged() {
        PremiumFragment.handlePlanState(premiumFragment);
    }
}
