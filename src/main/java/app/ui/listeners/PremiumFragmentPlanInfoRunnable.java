/*
 * Runnable that defers PremiumFragment.updatePlanInfo. It captures both the fragment and the plan
 * type at construction, so the later call uses exactly those values.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PremiumFragment;
import app.seldevo.PaymentsManager;

public final class PremiumFragmentPlanInfoRunnable implements Runnable {
    public final PremiumFragment fragment;
    public final PaymentsManager.PlanType data;


    public PremiumFragmentPlanInfoRunnable(PremiumFragment fragment, PaymentsManager.PlanType data) {
        this.fragment = fragment;
        this.data = data;
    }
    
    @Override
    public final void run() {
        PremiumFragment.updatePlanInfo(fragment, data);
    }
}
