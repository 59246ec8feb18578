/*
 * Reports the state of one fixed product by calling StateSources.purchaseState anew each time,
 * following the current plan.
 */
package app.seldevo;

public final class PurchaseStateSource implements PurchaseDialogs.StateProvider {
    public final SeldeVo purchase;

    public PurchaseStateSource(SeldeVo purchase) {
        this.purchase = purchase;
    }

    @Override
    public PurchaseDialogs.SubscriptionState getState() {
        return StateSources.purchaseState(purchase);
    }
}
