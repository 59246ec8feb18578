/*
 * Runnable that holds a premium fragment, a plan item and a plan request and, when run, hands them
 * to PremiumFragment.updatePlan; unlike the refresh task, the item comes before the request in
 * both the constructor and the call.
 */
package com.opera.max.ui.dashboard;

import app.seldevo.PlanUtils;

public final class PremiumUpdateTask implements Runnable {
    public final PremiumFragment fragment;
    public final PlanUtils.PlanItem item;
    public final PremiumFragment.PlanRequest request;

    public PremiumUpdateTask(PremiumFragment fragment, PlanUtils.PlanItem item, PremiumFragment.PlanRequest request) {
        this.fragment = fragment;
        this.item = item;
        this.request = request;
    }

    @Override
    public final void run() {
        PremiumFragment pf = fragment;
        PlanUtils.PlanItem planItem = item;
        PremiumFragment.updatePlan(pf, planItem, request);
    }
}
