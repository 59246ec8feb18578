package com.opera.max.util;

/**
 * Blocking changes of the apps are routed to the tracker's blocking-change handler.
 */
public final class OwnerTaskListener implements com.opera.max.web.AppWebRestrictions.ChangeListener {
	public final FeatureStateTracker owner;

	public OwnerTaskListener(FeatureStateTracker owner) {
		this.owner = owner;
	}

	@Override
	public final void onChanged() {
		FeatureStateTracker.onBlockingChanged(this.owner);
	}
}
