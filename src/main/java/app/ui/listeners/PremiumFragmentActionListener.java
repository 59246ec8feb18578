/*
 * Listens for VpnManager plan changes and calls PremiumFragment.refreshPlan for the held fragment
 * each time; the callback forwards no plan data.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;
import app.seldevo.VpnManager;

public final class PremiumFragmentActionListener implements VpnManager.PlanListener {
    public final PremiumFragment fragment;

    public PremiumFragmentActionListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onPlanChanged() {
        PremiumFragment.refreshPlan(fragment);
    }
}
