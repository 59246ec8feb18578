/*
 * Tracks billing state per product id for the subscriptions the app offers or holds. The
 * constructor calls reload, which builds the wanted ids from the plan list and the active plan. It
 * keeps one ProductState per id and reuses existing states so their data carries over.
 * updateDetails and updatePurchases feed query results into those states and report whether
 * anything changed. The getters derive status, details, entitlement and a polling interval from
 * the states, and product id/token pairs from details are recorded in a preference-backed set.
 */
package app.seldevo;

import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

import app.seldevo.PaymentsManager.PlanState;
import app.seldevo.PaymentsManager.PurchaseRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SubscriptionManager {
    /**
     * Built over a preferences file opened with mode 0, which is MODE_PRIVATE, and the name kpts;
     * isStored reads pairs back from it.
     */
    private final PrefSetStore store;
    /**
     * Holds one state per wanted id and is rebuilt by reload. An id left out of the last reload
     * has no entry, so getStatus reports NotInList for it.
     */
    private final Map<String, ProductState> states = new HashMap<>();
    /**
     * An unmodifiable snapshot of the wanted ids, replaced rather than changed on each reload.
     */
    private Set<String> skus = new HashSet<>();
    /**
     * The active plan's source from the last reload, or null; each state uses it to choose its
     * best record.
     */
    private PaymentsManager.PaymentProduct config;

    SubscriptionManager(final VpnPlans plans, final PlanState active) {
        final SharedPreferences persisted = BoostApplication.getAppContext()
                .getSharedPreferences("com.opera.max.payments.skus", 0);
        this.store = new PrefSetStore(persisted, "kpts");

        reload(plans, active);
    }

    /**
     * Later puts win. The low-price product goes in first, then the active plan's sku with its
     * billing period, then every subscription of the plans not marked active. An id that appears
     * more than once takes the period from its last entry.
     */
    private static Map<String, ProductState.SubscriptionPeriod> collectSkus(final VpnPlans plans, final PlanState active) {
        final Map<String, ProductState.SubscriptionPeriod> wanted = new HashMap<>();

        SubscriptionProduct trial = SubscriptionProduct.createLowPriceProduct();
        wanted.put(trial.subscriptionId, trial.duration);
        if (active != null) {
            final String activeSku = active.getSku();
            if (activeSku != null) {
                wanted.put(activeSku, active.getBillingPeriod());
            }
        }
        for (final SeldeVo product : plans.getPlans()) {
            if (!product.active) {
                for (final SubscriptionProduct subscription : product.getSubscriptions()) {
                    wanted.put(subscription.subscriptionId, subscription.duration);
                }
            }
        }

        return wanted;
    }

    ProductState.ProductDetails getDetails(final String sku) {
        final ProductState state = states.get(sku);
        return state != null ? state.getDetails() : null;
    }

    /**
     * Takes the shortest period, by enum order, among states that have details and maps it to
     * milliseconds. With SD_3_months and SD_1_year and optimize false, SD_3_months gives three
     * hours. With optimize true, every period resolves to a minute period, so any state with
     * details gives 60 000. No details gives 0.
     */
    long getPollingInterval(final boolean optimize) {
        ProductState.SubscriptionPeriod next = null;
        for (final ProductState state : states.values()) {
            ProductState.SubscriptionPeriod task = state.getDetails() != null ? state.getTask() : null;
            if (task != null) {
                if (next == null || task.compareDuration(next) < 0) {
                    next = task;
                }
            }
        }
        if (next != null) {
            switch (next.resolve(optimize)) {
                case SD_5_minutes:
                case SD_10_minutes:
                case SD_15_minutes:
                case SD_30_minutes:
                    return 60 * 1000;
                case SD_30_days:
                case SD_1_month:
                case SD_1_week:
                case SD_4_weeks:
                    return 60 * 60 * 1000;
                default:
                    return 3 * 60 * 60 * 1000;
            }
        } else {
            return 0;
        }
    }

    ProductState.CachedPurchase getCachedPurchase(final String sku) {
        final ProductState state = states.get(sku);
        return state != null ? state.getCachedPurchase() : null;
    }

    ProductState.SubscriptionStatus getStatus(final String sku) {
        final ProductState state = states.get(sku);
        return state != null ? state.getStatus() : ProductState.SubscriptionStatus.NotInList;
    }

    Set<String> getSkus() {
        return skus;
    }

    /**
     * Builds a fresh set on each call from the ids whose state reports isEntitled.
     */
    Set<String> getActiveSkus() {
        final Set<String> active = new HashSet<>();
        for (final Map.Entry<String, ProductState> entry : states.entrySet()) {
            if (entry.getValue().isEntitled()) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    boolean hasDetails() {
        for (final ProductState state : states.values()) {
            if (state.getDetails() != null) {
                return true;
            }
        }
        return false;
    }

    boolean isStored(final String productId, final String token) {
        return store.contains(productId, token);
    }

    /**
     * Uses |= rather than || so every state is cleared, even after the first change is seen.
     */
    boolean resetAll() {
        boolean updated = false;
        for (final ProductState state : states.values()) {
            updated |= state.clear();
        }
        return updated;
    }

    /**
     * Skips billing objects that fromBilling rejects or whose key matches no tracked state. States
     * that receive nothing keep their cached purchase.
     */
    boolean updatePurchases(final List<com.android.billingclient.api.f_2> purchases) {
        boolean updated = false;
        for (final com.android.billingclient.api.f_2 billing : purchases) {
            final ProductState.PurchaseInfo data = ProductState.PurchaseInfo.fromBilling(billing);
            if (data != null) {
                final ProductState state = this.states.get(ProductState.getToken(data.purchase));
                if (state != null) {
                    updated |= state.updatePurchase(data);
                }
            }
        }
        return updated;
    }

    void setCooldown(final String productId, final long cooldown) {
        final ProductState state = states.get(productId);
        if (state != null) {
            state.setCooldown(cooldown);
        }
    }

    /**
     * Groups non-null records by productId and stores each productId/token pair. States with no
     * matching records lose their details; their cached purchase stays, so that the tier check can
     * take a lapsed plan away.
     */
    boolean updateDetails(final List<PurchaseRecord> purchaseRecords) {
        final Map<String, List<PurchaseRecord>> results = new HashMap<>(purchaseRecords.size());
        for (final PurchaseRecord record : purchaseRecords) {
            if (record != null) {
                List<PurchaseRecord> matching = results.get(record.getProductId());
                if (matching == null) {
                    matching = new ArrayList<>();
                    results.put(record.getProductId(), matching);
                }
                matching.add(record);
                // Recorded even when no state tracks this product id.
                store.add(record.getProductId(), record.getToken());
            }
        }

        boolean updated = false;
        for (final Map.Entry<String, ProductState> entry : states.entrySet()) {
            final String sku = entry.getKey();
            final ProductState state = entry.getValue();

            final List<PurchaseRecord> data = results.get(sku);
            // Each state picks its best record with the config from the last reload.
            boolean changed = state.updateDetails(data, config);
            updated |= changed;
        }
        return updated;
    }

    void reload(final VpnPlans plans, final PlanState active) {
        // Reused states keep their details, cached purchase and original period, even when the new
        // lists give the id a different period. Ids that are no longer wanted are dropped along
        // with their states.
        final Map<String, ProductState.SubscriptionPeriod> pending = collectSkus(plans, active);

        skus = Collections.unmodifiableSet(new HashSet<>(pending.keySet()));
        config = active != null ? active.getSource() : null;

        final Map<String, ProductState> recycled = new HashMap<>();
        for (final Map.Entry<String, ProductState.SubscriptionPeriod> entry : pending.entrySet()) {
            final String sku = entry.getKey();
            final ProductState.SubscriptionPeriod task = entry.getValue();
            final ProductState state = states.remove(sku);
            if (state != null) {
                recycled.put(sku, state);
            } else {
                recycled.put(sku, new ProductState(task));
            }
        }
        states.clear();
        states.putAll(recycled);

        for (final Map.Entry<String, ProductState> entry : states.entrySet()) {
            // Re-picks each best record for the new config. restored is set for ids for which
            // plans.findPlan finds no plan.
            entry.getValue().setConfig(config);
            entry.getValue().setRestored(plans.findPlan(entry.getKey()) == null);
        }
    }

}
