/*
 * Refreshes the held timeline view's adapter on every scroll event it receives.
 */
package com.opera.max.ui.v2.timeline;

public final class TimelineRefreshTask implements ipc.ScrollListener {
	public final BaseTimelineView timelineView;

	public TimelineRefreshTask(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onScroll() {
		this.timelineView.refreshAdapter();
	}
}
