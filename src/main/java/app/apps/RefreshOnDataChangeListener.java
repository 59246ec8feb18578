/*
 * Listens for state changes and rebuilds the owning adapter's lists each time through
 * AppUsageAdapter.accessRefreshLists.
 */
package app.apps;

import app.events.StateListener;

public final class RefreshOnDataChangeListener implements StateListener {
    public final AppUsageAdapter owner;

    public RefreshOnDataChangeListener(AppUsageAdapter appUsageAdapter) {
        this.owner = appUsageAdapter;
    }

    @Override // StateListener
    public final void onStateChanged() {
        AppUsageAdapter.accessRefreshLists(this.owner);
    }
}
