/*
 * Calls FeatureStateTracker.onPremiumChanged for the held tracker whenever the plan changes.
 */
package com.opera.max.util;

import com.opera.max.web.PlanManager;

public final class OwnerRefreshListener implements PlanManager.PlanListener {
	public final FeatureStateTracker tracker;

	public OwnerRefreshListener(FeatureStateTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onPlanChanged() {
		FeatureStateTracker.onPremiumChanged(this.tracker);
	}
}
