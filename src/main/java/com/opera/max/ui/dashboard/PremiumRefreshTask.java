/*
 * Runnable that captures a premium fragment, a plan request and a plan item when it is built and,
 * when run, passes them in that order to PremiumFragment.refreshPlan.
 */
package com.opera.max.ui.dashboard;

import app.seldevo.PlanUtils;

public final class PremiumRefreshTask implements Runnable {
	public final PremiumFragment fragment;
	public final PremiumFragment.PlanRequest request;
	public final PlanUtils.PlanItem item;

	public PremiumRefreshTask(PremiumFragment fragment, PremiumFragment.PlanRequest request, PlanUtils.PlanItem item) {
		this.fragment = fragment;
		this.request = request;
		this.item = item;
	}

	@Override
	public final void run() {
		PremiumFragment pf = fragment;
		PremiumFragment.PlanRequest req = request;
		PlanUtils.PlanItem planItem = item;
		PremiumFragment.refreshPlan(pf, req, planItem);
	}
}
