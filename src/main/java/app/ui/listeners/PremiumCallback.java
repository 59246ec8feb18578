/*
 * On each PlanManager plan change, calls PremiumActivity.refreshPlanState for the activity held
 * since construction, keeping it reachable while registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.web.PlanManager;

public final class PremiumCallback implements PlanManager.PlanListener {
    public final PremiumActivity premiumActivity;

    public PremiumCallback(PremiumActivity premiumActivity) {
        this.premiumActivity = premiumActivity;
    }

    @Override
    public void onPlanChanged() {
        PremiumActivity.refreshPlanState(premiumActivity);
    }
}
