/*
 * Runnable holding an adapter that, when run, passes it to the static
 * BlockingAdapter.doFinishAction, so the call can be queued.
 */
package app.apps;

/**
 * Runs the owning adapter's pending task completion.
 */
public final class RefreshTask implements Runnable {
    public final SavingsAppsFragment.BlockingAdapter owner;
    public RefreshTask(final SavingsAppsFragment.BlockingAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SavingsAppsFragment.BlockingAdapter.doFinishAction(owner);
    }
}
