/*
 * Forwards each data-restriction state change to BaseTimelineView.checkTopState for the view given
 * at construction.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.DataRestrictionMonitor;

public final class TimelineFlagListener implements DataRestrictionMonitor.StateListener {
	public final BaseTimelineView timelineView;

	public TimelineFlagListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onStateChanged() {
		BaseTimelineView.checkTopState(this.timelineView);
	}
}
