/*
 * Packages one plan step as a Runnable so it can be posted and run later; run() hands the stored
 * fragment, plan request and plan item to PremiumFragment.runPlanStep.
 */
package com.opera.max.ui.dashboard;

import app.seldevo.PlanUtils;

public final class PremiumStepRunnable implements Runnable {
    public final PremiumFragment fragment;
    public final PremiumFragment.PlanRequest step;
    public final PlanUtils.PlanItem result;

    public PremiumStepRunnable(PremiumFragment fragment, PremiumFragment.PlanRequest step, PlanUtils.PlanItem result) {
        this.fragment = fragment;
        this.step = step;
        this.result = result;
    }

    @Override
    public final void run() {
        PremiumFragment.runPlanStep(fragment, step, result);
    }
}
