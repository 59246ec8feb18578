package com.opera.max.web;

/**
 * A change of an app's blocking that the VPN reports.
 */
public class BlockingChanges {
	/** Which network the change is for (secondary: mobile), and whether it is to be ignored. */
	public static class Info {
		private final boolean secondary;
		private final boolean ignored;

		public Info(boolean secondary, boolean ignored) {
			this.secondary = secondary;
			this.ignored = ignored;
		}

		public boolean isSecondary() {
			return secondary;
		}

		public boolean isIgnored() {
			return ignored;
		}
	}
}
