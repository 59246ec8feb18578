/*
 * Refreshes the held timeline view's adapter whenever the card-dismiss store reports a screen
 * state change.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.CardDismissStore;

public final class TimelineRefreshCallback implements CardDismissStore.ScreenStateListener {
	public final BaseTimelineView timelineView;

	public TimelineRefreshCallback(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onStateChanged() {
		this.timelineView.refreshAdapter();
	}
}
