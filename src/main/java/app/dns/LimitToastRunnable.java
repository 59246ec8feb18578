/*
 * When run, makes the list adapter show its long toast with the DNS-overridden text, if the
 * fragment is still added.
 */
package app.dns;

public final class LimitToastRunnable implements Runnable {
    public final AppListFragment.AppListAdapter adapter;

    public LimitToastRunnable(AppListFragment.AppListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        AppListFragment.AppListAdapter.showLimitToast(adapter);
    }
}
