/*
 * Restarts the owning adapter's traffic loader on every time-change callback from TimeManager.
 */
package app.apps;

import com.opera.max.web.TimeManager;

public final class TrafficReloadListener implements TimeManager.TimeChangeListener {
    public final AppUsageAdapter owner;

    public TrafficReloadListener(AppUsageAdapter appUsageAdapter) {
        this.owner = appUsageAdapter;
    }

    @Override // com.opera.max.web.TimeManager.TimeChangeListener
    public final void onTimeChanged() {
        this.owner.startTrafficLoader();
    }
}
