/*
 * Passes each battery-optimization whitelist change to BaseTimelineView.updateTopState for the
 * view given at construction.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.BatteryOptimizationManager;

public final class TimelineStatusListener implements BatteryOptimizationManager.WhitelistListener {
	public final BaseTimelineView timelineView;

	public TimelineStatusListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onChanged() {
		BaseTimelineView.updateTopState(this.timelineView);
	}
}
