/*
 * Refreshes the held timeline view's adapter on each change to app web restrictions.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.AppWebRestrictions;

public final class TimelineRefreshListener implements AppWebRestrictions.ChangeListener {
	public final BaseTimelineView timelineView;

	public TimelineRefreshListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onChanged() {
		this.timelineView.refreshAdapter();
	}
}
