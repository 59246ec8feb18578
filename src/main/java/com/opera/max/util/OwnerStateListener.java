/*
 * Calls FeatureStateTracker.onVpnChanged for the held tracker on every VPN state change.
 */
package com.opera.max.util;

import com.opera.max.web.VpnStateController;

public final class OwnerStateListener implements VpnStateController.StateListener {
	public final FeatureStateTracker tracker;

	public OwnerStateListener(FeatureStateTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void onStateChanged() {
		FeatureStateTracker.onVpnChanged(this.tracker);
	}
}
