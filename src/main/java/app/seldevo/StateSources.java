/*
 * Creates the StateProvider implementations and computes the states they report from two plan
 * managers. A null state means neither Active nor Canceled applies; sourceFor also returns null
 * for a VPN plan without a suitable product, and callers then show no dialog.
 */
package app.seldevo;

import com.opera.max.web.PlanManager;
import app.seldevo.PaymentsManager.PlanState;
import app.seldevo.PaymentsManager.PlanType;

public abstract class StateSources {
    static public PurchaseDialogs.StateProvider createServiceStateSource() {
        return new ServiceStateSource();
    }

    static public PurchaseDialogs.StateProvider createPurchaseStateSource(SeldeVo subscriptionStatus) {
        return new PurchaseStateSource(subscriptionStatus);
    }

    static public PurchaseDialogs.StateProvider sourceFor(PlanType plan) {
        if (plan.isVpn()) {
            final PlanState li = app.seldevo.PlanManager.instance().getPlan();
            // Null when there is no current plan or its product lacks androidScope.
            return li != null && li.getProduct().androidScope ? createPurchaseStateSource(li.getProduct()) : null;
        }
        return createServiceStateSource();
    }

    /**
     * Only a paid current plan has a state: Canceled when the default status is canceled,
     * otherwise Active.
     */
    static public PurchaseDialogs.SubscriptionState serviceState() {
        final PlanManager pm = PlanManager.getInstance();
        if (pm.getCurrentPlan().isPaid()) {
            final app.seldevo.PlanManager opeManager = app.seldevo.PlanManager.instance();
            return opeManager.getDefaultStatus().isCanceled() ? PurchaseDialogs.SubscriptionState.Canceled : PurchaseDialogs.SubscriptionState.Active;
        }
        return null;
    }

    /**
     * Non-null only for an existing, inactive current plan whose product matches the given one;
     * auto-renew then maps to Canceled, anything else to Active.
     */
    static public PurchaseDialogs.SubscriptionState purchaseState(final SeldeVo subscriptionStatus) {
        final app.seldevo.PlanManager opeManager = app.seldevo.PlanManager.instance();
        final PlanState li = opeManager.getPlan();
        if (li != null && !li.isActive() && li.getProduct().matches(subscriptionStatus)) {
            if (li.isAutoRenew()) {
                return PurchaseDialogs.SubscriptionState.Canceled;
            }
            return PurchaseDialogs.SubscriptionState.Active;
        }

        return null;
    }
}
