/*
 * PlanManager plan listener that forwards each plan change to PremiumFragment.handlePlanChange,
 * passing the fragment captured when the listener was built.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentCallbackA implements com.opera.max.web.PlanManager.PlanListener {
    public final PremiumFragment premiumFragment;

    public PremiumFragmentCallbackA(PremiumFragment premiumFragment) {
        this.premiumFragment = premiumFragment;
    }

    @Override
    public final void onPlanChanged() {
        PremiumFragment.handlePlanChange(premiumFragment);
    }
}
