/*
 * Calls topStateChanged on the held timeline view whenever the VPN status changes.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.VpnStateManager;

public final class TimelineVpnStateListener implements VpnStateManager.VpnStatusListener {
	public final BaseTimelineView timelineView;

	public TimelineVpnStateListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onStatusChanged() {
		this.timelineView.topStateChanged();
	}
}
