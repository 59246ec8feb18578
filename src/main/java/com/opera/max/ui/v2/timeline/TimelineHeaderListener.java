/*
 * Forwards each tethering change to BaseTimelineView.syncTopState for the timeline view given at
 * construction.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.TetheringManager;

public final class TimelineHeaderListener implements TetheringManager.TetherListener {
	public final BaseTimelineView timelineView;

	public TimelineHeaderListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onChanged() {
		BaseTimelineView.syncTopState(this.timelineView);
	}
}
