package app.dns;

/**
 * When run, asks AppListFragment.AppListAdapter to show its unsupported toast for the adapter
 * captured at construction.
 */
public final class SettingsRefreshTask implements Runnable {
    public final AppListFragment.AppListAdapter settings;

    public SettingsRefreshTask(AppListFragment.AppListAdapter settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        AppListFragment.AppListAdapter.showUnsupportedToastOf(this.settings);
    }
}
