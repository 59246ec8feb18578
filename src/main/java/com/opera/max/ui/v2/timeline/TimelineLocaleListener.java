/*
 * Refreshes the held timeline view's adapter whenever the locale changes, so its rows are bound
 * again.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.LocaleUtils;

public final class TimelineLocaleListener implements LocaleUtils.LocaleListener {
	public final BaseTimelineView timelineView;

	public TimelineLocaleListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onLocaleChanged() {
		this.timelineView.refreshAdapter();
	}
}
