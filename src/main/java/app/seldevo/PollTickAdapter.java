/*
 * Turns each plan-change callback from PaymentsManager into a completion check on the one watcher
 * it holds.
 */
package app.seldevo;

public final class PollTickAdapter implements PaymentsManager.PlanListener {
    public final PurchaseDialogs.PurchaseWatcher watcher;

    public PollTickAdapter(final PurchaseDialogs.PurchaseWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onChanged() {
        PurchaseDialogs.PurchaseWatcher.poll(watcher);
    }
}
