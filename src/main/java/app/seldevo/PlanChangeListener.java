/*
 * Forwards each subscription status change, with the product id and the old and new status, to
 * PaymentsManager.notifyProduct for its owning manager.
 */
package app.seldevo;

public final class PlanChangeListener implements PlanManager.StatusListener {
    public final PaymentsManager owner;

    public PlanChangeListener(PaymentsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatusChanged(String productId, ProductState.SubscriptionStatus oldStatus, ProductState.SubscriptionStatus newStatus) {
        PaymentsManager.notifyProduct(owner, productId, oldStatus, newStatus);
    }
}
