package app.apps;

import com.opera.max.web.TimeManager;

/**
 * Restarts the adapter's usage loader whenever the time manager reports a change.
 */
public final class ReloadCallback implements TimeManager.TimeChangeListener {
    public final AppUsageAdapter adapter;

    public ReloadCallback(AppUsageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onTimeChanged() {
        // A time change rebuilds the usage loader, so its month span follows the new clock.
        AppUsageAdapter.accessStartUsageLoader(adapter);
    }
}
