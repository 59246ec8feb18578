/*
 * When run, makes the list adapter show its long toast about the VPN state through
 * showStatusToast, if the fragment is still added.
 */
package app.dns;

public final class StatusToastRunnable implements Runnable {
    public final AppListFragment.AppListAdapter adapter;

    public StatusToastRunnable(AppListFragment.AppListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        AppListFragment.AppListAdapter.showStatusToast(adapter);
    }
}
