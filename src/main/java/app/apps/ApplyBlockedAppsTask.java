/*
 * Runnable that blocks a fixed set of app ids through the adapter's blockApps; refreshWithBlocked
 * posts it on the fragment view with a 500 ms delay.
 */
package app.apps;

import java.util.Set;

public final class ApplyBlockedAppsTask implements Runnable {
    public final Set apps;
    public final BlockedAppsFragment.AppListAdapter owner;

    public ApplyBlockedAppsTask(BlockedAppsFragment.AppListAdapter appListAdapter, Set set) {
        this.owner = appListAdapter;
        this.apps = set;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BlockedAppsFragment.AppListAdapter.blockAppsStatic(this.owner, this.apps);
    }
}
