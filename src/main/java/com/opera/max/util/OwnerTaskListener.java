package com.opera.max.util;

/**
 * Scroll-change notifications are routed to the tracker's blocking-change handler.
 */
public final class OwnerTaskListener implements events.ScrollListener {
	public final FeatureStateTracker owner;

	public OwnerTaskListener(FeatureStateTracker owner) {
		this.owner = owner;
	}

	@Override
	public final void onScrollChanged() {
		FeatureStateTracker.onBlockingChanged(this.owner);
	}
}
