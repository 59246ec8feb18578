/*
 * On each PlanManager plan change, calls WifiFragment.refreshCards for the fragment given at
 * construction, keeping it reachable while registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.WifiFragment;
import com.opera.max.web.PlanManager;

public final class OwnerRefreshListener implements PlanManager.PlanListener {
    public final WifiFragment owner;

    public OwnerRefreshListener(WifiFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPlanChanged() {
        WifiFragment.refreshCards(owner);
    }
}
