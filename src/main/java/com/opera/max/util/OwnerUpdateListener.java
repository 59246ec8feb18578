/*
 * Calls FeatureStateTracker.onUsageAccessChanged for the held tracker whenever usage access
 * changes.
 */
package com.opera.max.util;

import com.opera.max.web.UsageAccessHelper;

public final class OwnerUpdateListener implements UsageAccessHelper.UsageAccessListener {
	public final FeatureStateTracker tracker;

	public OwnerUpdateListener(FeatureStateTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onAccessChanged() {
		FeatureStateTracker.onUsageAccessChanged(this.tracker);
	}
}
