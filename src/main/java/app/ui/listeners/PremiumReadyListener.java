/*
 * Relays PlanManager ops-change notifications to the static PremiumFragment.handleOpsChanged,
 * passing the fragment stored at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;
import com.opera.max.web.PlanManager;

public final class PremiumReadyListener implements PlanManager.OpsListener {
    public final PremiumFragment fragment;

    public PremiumReadyListener(PremiumFragment premiumFragment) {
        this.fragment = premiumFragment;
    }

    @Override
    public final void onOpsChanged() {
        PremiumFragment.handleOpsChanged(fragment);
    }
}
