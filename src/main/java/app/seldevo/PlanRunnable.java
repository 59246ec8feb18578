/*
 * Runnable that defers VpnSkuSelectionDialog.selectPlan, holding the dialog, plan id and
 * subscription product from construction until run is invoked.
 */
package app.seldevo;

public final class PlanRunnable implements Runnable {
    public final VpnSkuSelectionDialog dialog;
    public final String planId;
    public final SubscriptionProduct product;

    public PlanRunnable(VpnSkuSelectionDialog dialog, String planId, SubscriptionProduct product) {
        this.dialog = dialog;
        this.planId = planId;
        this.product = product;
    }

    @Override
    public final void run() {
        VpnSkuSelectionDialog.selectPlan(dialog, planId, product);
    }
}
