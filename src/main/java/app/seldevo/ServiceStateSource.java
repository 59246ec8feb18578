/*
 * Reports the service plan's state, recomputed by StateSources.serviceState on every call.
 */
package app.seldevo;

public final class ServiceStateSource implements PurchaseDialogs.StateProvider {
    @Override
    public PurchaseDialogs.SubscriptionState getState() {
        return StateSources.serviceState();
    }
}
