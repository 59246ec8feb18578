/*
 * On each plan-change callback, asks PaymentsManager.refresh to refresh the owning manager.
 */
package app.seldevo;

public final class RefreshListener implements VpnManager.PlanListener {
    public final PaymentsManager owner;

    public RefreshListener(PaymentsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onPlanChanged() {
        PaymentsManager.refresh(owner);
    }
}
