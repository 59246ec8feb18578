/*
 * Static factories for the two PaymentProduct kinds: a GooglePlayProduct from subscription, plan
 * and app ids, or an OtherProduct from plan id and mode.
 */
package app.seldevo;

public abstract class PlanFactory {
    public static PaymentsManager.PaymentProduct googlePlayProduct(String subscriptionId, String planId, String appId) {
        return new PaymentsManager.GooglePlayProduct(subscriptionId, planId, appId);
    }

    public static PaymentsManager.PaymentProduct otherProduct(String planId, PaymentsManager.PurchaseMode mode) {
        return new PaymentsManager.OtherProduct(planId, mode);
    }
}
