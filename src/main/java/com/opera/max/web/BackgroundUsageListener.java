/*
 * Time-change listener that runs BackgroundUsageMonitor.Updater.update on its monitor each time
 * TimeManager reports a change.
 */
package com.opera.max.web;

public final class BackgroundUsageListener implements TimeManager.TimeChangeListener {
	public final BackgroundUsageMonitor monitor;

	public BackgroundUsageListener(BackgroundUsageMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void onTimeChanged() {
		BackgroundUsageMonitor.Updater.update(monitor);
	}
}
