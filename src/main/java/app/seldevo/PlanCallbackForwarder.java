/*
 * Plan listener that answers each onChanged notification by calling
 * VpnSkuSelectionDialog.refreshPlans on its stored dialog.
 */
package app.seldevo;

public final class PlanCallbackForwarder implements PaymentsManager.PlanListener {
    public final VpnSkuSelectionDialog callback;

    public PlanCallbackForwarder(VpnSkuSelectionDialog callback) {
        this.callback = callback;
    }

    @Override
    public final void onChanged() {
        VpnSkuSelectionDialog.refreshPlans(callback);
    }
}
