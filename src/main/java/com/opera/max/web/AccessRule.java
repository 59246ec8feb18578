package com.opera.max.web;

/**
 * What the app's settings let through: all of its traffic, none of it on the network at hand
 * (blocked by the user), or only what the VPN's restrictions allow (restricted; the user can't
 * change that from the app lists).
 */
public enum AccessRule {
	ALLOWED, BLOCKED, RESTRICTED;

	public boolean isAllowed() {
		return this == ALLOWED;
	}

	public boolean isBlocked() {
		return this == BLOCKED;
	}

	public boolean isRestricted() {
		return this == RESTRICTED;
	}

	public boolean isLimited() {
		return isRestricted();
	}

	/** Anything but allowed: such apps are listed first. */
	public boolean isFlagged() {
		return this != ALLOWED;
	}
}
