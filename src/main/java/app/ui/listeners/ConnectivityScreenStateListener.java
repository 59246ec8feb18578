/*
 * Plan changes reported by PlanManager make VpnFragment.onRefreshLocationsRequested run for the
 * held fragment; no plan details are passed along.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnFragment;
import com.opera.max.web.PlanManager;

public final class ConnectivityScreenStateListener implements PlanManager.PlanListener {
    public final VpnFragment owner;

    public ConnectivityScreenStateListener(VpnFragment instance) {
        owner = instance;
    }

    @Override
    public final void onPlanChanged() {
        VpnFragment.onRefreshLocationsRequested(owner);
    }
}
