/*
 * Passes each third-party VPN change to BaseTimelineView.refreshTopState for the view given at
 * construction.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.ThirdPartyVpnManager;

public final class TimelineVpnSyncListener implements ThirdPartyVpnManager.ThirdPartyVpnListener {
	public final BaseTimelineView timelineView;

	public TimelineVpnSyncListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onChanged() {
		BaseTimelineView.refreshTopState(this.timelineView);
	}
}
