/*
 * Runnable that captures a fragment, a plan type and an activity so that
 * PremiumFragment.applyPlanChange can run with them later.
 */
package app.ui.listeners;

import android.app.Activity;

import com.opera.max.ui.dashboard.PremiumFragment;
import app.seldevo.PaymentsManager;

public final class PremiumFragmentDelayedRunnable implements Runnable {
    public final PremiumFragment fragment;
    /**
     * Read only when run executes; because the field is final, it stays the plan type given at
     * construction.
     */
    public final PaymentsManager.PlanType data;
    public final Activity activity;

    public PremiumFragmentDelayedRunnable(PremiumFragment fragment, PaymentsManager.PlanType data, Activity activity) {
        this.fragment = fragment;
        this.data = data;
        this.activity = activity;
    }


    @Override
    public final void run() {
        PremiumFragment.applyPlanChange(fragment, data, activity);
    }
}
