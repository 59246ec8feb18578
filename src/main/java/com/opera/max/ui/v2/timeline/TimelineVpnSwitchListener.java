/*
 * Calls topStateChanged on the held timeline view whenever the VPN mode changes.
 */
package com.opera.max.ui.v2.timeline;

import com.opera.max.web.VpnStateManager;

public final class TimelineVpnSwitchListener implements VpnStateManager.VpnModeListener {
	public final BaseTimelineView timelineView;

	public TimelineVpnSwitchListener(BaseTimelineView timelineView) {
		this.timelineView = timelineView;
	}

	@Override
	public final void onModeChanged() {
		this.timelineView.topStateChanged();
	}
}
