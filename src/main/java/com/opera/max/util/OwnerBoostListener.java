/*
 * Passes each timer change, together with the timer, to FeatureStateTracker.onPrivacyChanged for
 * the tracker given at construction.
 */
package com.opera.max.util;

import com.opera.max.boost.BaseTimer;

public final class OwnerBoostListener implements BaseTimer.TimerListener {
	public final FeatureStateTracker tracker;

	public OwnerBoostListener(FeatureStateTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onTimerChanged(BaseTimer timer) {
		FeatureStateTracker.onPrivacyChanged(this.tracker, timer);
	}
}
