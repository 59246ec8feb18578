/*
 * Holds the current VPN subscription plan and the device's plan catalogue, derives from them the
 * plans to show, discount rankings and the app tier, and reports SKU status changes. Each mutating
 * entry point snapshots statuses, changes the SubscriptionManager store, runs updatePlans and then
 * calls notifyChanges, so the listener sees only net differences. addCustomList, removePlans and
 * refreshIfAllowed do nothing while frozen, and frozen statuses read as Unsupported.
 * DelayedApplier retries a plan-activated notification every second until the VPN purchase state
 * settles.
 */
package app.seldevo;

import app.ui.StringUtils;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;

import config.PrefKey;
import config.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PlanManager {

    /**
     * Called once per SKU whose status differs between two snapshots; a SKU that appears or
     * vanishes is reported with NotInList on the missing side.
     */
    interface StatusListener {
        void onStatusChanged(String sku, ProductState.SubscriptionStatus oldStatus, ProductState.SubscriptionStatus newStatus);
    }

    /**
     * Display summary of a cheapest option: Aggregated when more than one option was compared, a
     * price label, and the period that label is priced per.
     */
    static class PlanInfo {

        enum Mode {
            Single,
            Aggregated;

            boolean isAggregated() {
                return this == Aggregated;
            }
        }

        final Mode mode;
        final String label;
        final ProductState.SubscriptionPeriod interval;

        private PlanInfo(Mode mode, String label, ProductState.SubscriptionPeriod interval) {
            this.mode = mode;
            this.label = label;
            this.interval = interval;
        }
    }

    private class StatusSnapshot {

        private final Map statuses = new HashMap<>();

        /**
         * Diffs in two passes: the first covers SKUs present before (a vanished one reads as
         * NotInList), the second only SKUs new since the snapshot, so no SKU is reported twice.
         */
        void notifyChanges() {
            Map<String, ProductState.SubscriptionStatus> prev = new HashMap<>(statuses);
            // prev holds whatever the last snapshot stored, so callers must snapshot before they
            // change the store.
            snapshot();

            for (Map.Entry<String, ProductState.SubscriptionStatus> entry : prev.entrySet()) {
                String sku = entry.getKey();
                ProductState.SubscriptionStatus oldStatus = entry.getValue();
                ProductState.SubscriptionStatus newStatus = (ProductState.SubscriptionStatus) statuses.get(sku);
                if (newStatus == null)
                    newStatus = ProductState.SubscriptionStatus.NotInList;
                if (oldStatus != newStatus) {
                    listener.onStatusChanged(sku, oldStatus, newStatus);
                }
            }

            for (Map.Entry<String, ProductState.SubscriptionStatus> entry
                    : ((Map<String, ProductState.SubscriptionStatus>) statuses).entrySet()) {
                String sku = entry.getKey();
                ProductState.SubscriptionStatus newStatus = entry.getValue();
                ProductState.SubscriptionStatus oldStatus = prev.get(sku);
                // Only SKUs missing from prev are handled here; SKUs in both maps were compared in
                // the first loop.
                if (oldStatus == null) {
                    oldStatus = ProductState.SubscriptionStatus.NotInList;
                    if (newStatus != oldStatus) {
                        listener.onStatusChanged(sku, oldStatus, newStatus);
                    }
                }
            }
        }

        void snapshot() {
            statuses.clear();
            // Statuses come through getStatus, so a frozen manager records Unsupported rather than
            // the store's value.
            for (String sku : (Set<String>) getAllNames()) {
                statuses.put(sku, getStatus(sku));
            }
        }
    }

    /**
     * Orders plans by their cheapest per-month price, cheapest first, placing plans with no
     * positive price last.
     */
    private static class PriceComparator implements Comparator {

        private final PaymentsManager.PlanState plan;

        PriceComparator(PaymentsManager.PlanState plan) {
            this.plan = plan;
        }

        /**
         * Picks the option with the lowest perUnitMicros for its month count, counting periods
         * under a month as one, among the target's visible subscriptions; when the target is the
         * current plan's product, the current SKU is skipped. Returns -1 for a null target or no
         * options.
         */
        private long bestPrice(SeldeVo target) {
            long bestPrice = -1;
            SubscriptionProduct bestSub = null;
            if (target != null) {
                PaymentsManager.PlanState state = plan;
                String skip = (state != null && target.matches(state.getProduct()))
                        ? plan.getSku() : null;
                for (SubscriptionProduct sub : (List<SubscriptionProduct>) target.getVisibleSubscriptions(skip)) {
                    if (bestSub == null) {
                        bestSub = sub;
                    } else {
                        long subPrice = sub.perUnitMicros(Math.max(sub.duration.monthCount(), 1));
                        long bestSubPrice = bestSub.perUnitMicros(Math.max(bestSub.duration.monthCount(), 1));
                        if (subPrice < bestSubPrice) {
                            bestSub = sub;
                        }
                    }
                }

                if (bestSub != null) {
                    bestPrice = bestSub.perUnitMicros(Math.max(bestSub.duration.monthCount(), 1));
                }
            }
            return bestPrice;
        }

        public int comparePlans(SeldeVo a, SeldeVo b) {
            long aPrice = bestPrice(a);
            long bPrice = bestPrice(b);
            // Non-positive prices sort after positive ones and tie with each other: a=-1, b=5000
            // gives 1, so b comes first.
            if (aPrice <= 0 || bPrice <= 0) {
                return aPrice <= 0 ? (bPrice <= 0 ? 0 : 1) : -1;
            }
            return Clock.compareLongs(aPrice, bPrice);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return comparePlans((SeldeVo) o1, (SeldeVo) o2);
        }
    }

    /**
     * Holds one pending plan type and shows its activated notification once purchase state
     * settles; schedule replaces any pending type and tries at once.
     */
    static class DelayedApplier {

        private PaymentsManager.PlanType pending;
        private final Runnable task = new ApplyRunnable(this);

        private DelayedApplier() {
        }

        public static void flush(DelayedApplier target) {
            target.applyNow();
        }

        private void applyNow() {
            // Removing the posted task first keeps at most one retry queued, whether applyNow runs
            // directly or from the task.
            MainThread.getInstance().getHandler().removeCallbacks(task);

            if (pending != null) {
                com.opera.max.web.PlanManager.PlanTier tier = com.opera.max.web.PlanManager.getInstance().getCurrentPlan();
                // Proceeds only while the tier lacks what the pending type grants: a VPN type
                // while below PremiumPlus with no active Deluxe plan, a Deluxe type while below
                // Premium; in any other case pending is just cleared.
                if (pending.isVpn() && !tier.isPremiumPlusTier() && !PlanManager.instance().isDeluxeActive()
                        || pending.isDeluxe() && !tier.isPremiumOrAboveTier()) {
                    VpnManager vpn = VpnManager.getInstance();
                    VpnManager.PlanSnapshot snap = vpn.getPlanSnapshot();
                    // Waits while the VPN snapshot's purchase is not verified yet, or while this
                    // manager has not yet picked up the VPN's subscription plan. pending is kept
                    // for the retry.
                    if (snap != null && snap.getPlanState().isUnknown()
                            || PlanManager.instance().getPlan() == null && vpn.getSubscriptionPlan() != null) {
                        // state is not settled yet, try again shortly
                        MainThread.getInstance().getHandler().postDelayed(task, 1000);
                        return;
                    }
                    // A VPN type notifies only for a logged-in user, a Deluxe type always; pending
                    // is cleared either way.
                    if (pending.isVpn() && vpn.isLoggedIn()
                            || pending.isDeluxe()) {
                        VpnManager.showPlanActivatedNotification(pending, tier);
                    }
                }
                pending = null;
            }
        }

        void schedule(PaymentsManager.PlanType type) {
            pending = type;
            applyNow();
        }
    }

    /**
     * Current subscription from VpnManager, replaced only by refreshCurrentPlan; null when there
     * is none.
     */
    private PaymentsManager.PlanState plan;
    private VpnPlans plans = VpnPlans.empty();
    /**
     * Rebuilt as a new unmodifiable list on each updatePlans, so a caller holding a returned list
     * never sees it change.
     */
    private List visiblePlans = Collections.unmodifiableList(new ArrayList<>());
    private final PlanSelection discounts = new PlanSelection();
    /**
     * Only read by isFlag and getTotalBytes, which passes it to the store's polling interval.
     */
    private boolean flag;
    private boolean frozen;
    /**
     * Statuses taken before each mutation and diffed after it.
     */
    private final StatusSnapshot batch = new StatusSnapshot();
    private final DelayedApplier applier;
    private final StatusListener listener;
    private final SubscriptionManager store;
    private final SelectedScopes stateStore;

    static boolean isVpnEnabled() {
        return com.opera.max.web.PlanManager.getInstance().isPremium();
    }

    /**
     * Periods of a month or more are priced per month with interval SD_1_month, shorter ones as a
     * whole with their own period; e.g. a 12-month option gives formatPrice(product, 12).
     */
    private PlanInfo buildPlanInfo(SubscriptionProduct product, int optionCount) {
        PlanInfo.Mode mode = optionCount > 1 ? PlanInfo.Mode.Aggregated : PlanInfo.Mode.Single;
        int months = product.duration.monthCount();
        String label;
        ProductState.SubscriptionPeriod interval;
        if (months < 1) {
            label = formatPrice(product, 1);
            interval = product.duration;
        } else {
            label = formatPrice(product, months);
            interval = ProductState.SubscriptionPeriod.SD_1_month;
        }
        return new PlanInfo(mode, label, interval);
    }

    /**
     * Marks the new-plans promo active while getSubscribedPlans returns any plan and resets it
     * otherwise; that list reads visiblePlans, so this runs after updatePlans.
     */
    private void updateNewPlansBadge() {
        stateStore.updateFrom(plans);

        List pending = getSubscribedPlans();
        if (!pending.isEmpty()) {
            PromoStateStore.Promo.NewVpnPlans.markActivated();
        } else {
            PromoStateStore.Promo.NewVpnPlans.reset();
        }
    }

    /**
     * Passes the current Deluxe state as the earlier one: the plan does not change here, so only
     * the tier part of the downgrade check in updatePlans can schedule a VPN notification.
     */
    private void refresh() {
        updatePlans(isDeluxeActive());
    }

    /**
     * Recomputes everything derived from plan and plans, in order: pushes the target purchase to
     * VpnManager, rebuilds visiblePlans, moves the app tier, schedules activation notifications,
     * ranks discounts and sets the discount promo.
     */
    private void updatePlans(boolean wasDeluxe) {
        VpnManager vpn = VpnManager.getInstance();
        ProductState.ProductDetails target = findTargetPlan();
        vpn.applyPurchase(target);

        boolean upgrade = false;
        PaymentsManager.PlanState state = plan;
        // upgrade means the current plan is an android-scope product that is active (not on hold).
        if (state != null && state.getProduct().androidScope && plan.isActive()) {
            upgrade = true;
        }

        // available needs store details for the low product id; without them no Premium offer is
        // made.
        boolean available = getDefaultPlan() != null;
        VpnManager.PlanSnapshot snap = vpn.getPlanSnapshot();

        // androidActive: the logged-in account's VPN snapshot matches the target's token, period
        // and price and is not marked as from another account.
        boolean androidActive = vpn.isLoggedIn() && target != null && snap != null
                && snap.matchesKey(target.getToken(), target.getPeriodText(), target.getPriceText())
                && !snap.getPlanState().isFromOtherAccount();

        // Because upgrade equals an active Deluxe plan, this reduces to: no active Deluxe plan,
        // low product known, and the target purchase not already active on the VPN account.
        boolean hasOffer = (!upgrade) && available && (!androidActive
                || isDeluxeActive());

        // visiblePlans is set before the tier is applied below: applyPlan tells the plan screens
        // at once, and they list visiblePlans beside the current plan.
        List android = new ArrayList(plans.getPlans().size());
        List nonAndroid = new ArrayList(plans.getPlans().size());
        SeldeVo current = getCurrentPlanItem();
        boolean filterAndroid = AdTiming.groupsNonAndroidPlans();
        for (SeldeVo item : (List<SeldeVo>) plans.getPlans()) {
            // Skips active catalogue entries, entries without subscriptions and the current plan's
            // product.
            if (item.active || !item.hasSubscriptions() || item.matches(current))
                continue;
            // With grouping on, non-Android-scope plans go to a second group listed after the
            // Android ones; otherwise all share the first.
            if (filterAndroid && !item.androidScope) {
                nonAndroid.add(item);
            } else {
                android.add(item);
            }
        }

        if (AdTiming.sortsPlansByPrice()) {
            PriceComparator cmp = new PriceComparator(plan);
            if (android.size() > 1)
                Collections.sort(android, cmp);
            if (nonAndroid.size() > 1)
                Collections.sort(nonAndroid, cmp);
        }

        List combined = new ArrayList(android.size() + nonAndroid.size());
        combined.addAll(android);
        combined.addAll(nonAndroid);
        visiblePlans = Collections.unmodifiableList(combined);

        com.opera.max.web.PlanManager.PlanTier tier = com.opera.max.web.PlanManager.getInstance().getCurrentPlan();
        // The first matching case wins: an active Deluxe plan lifts to PremiumPlus, an offer lifts
        // to Premium, PremiumPlus without Deluxe is reapplied, and Premium without an offer is
        // reapplied when a cached low-product purchase exists. tier keeps the value from before
        // this step.
        if (upgrade && !tier.isPremiumPlusTier()) {
            com.opera.max.web.PlanManager.getInstance().applyPlan(com.opera.max.web.PlanManager.PlanTier.PremiumPlus);
        } else if (hasOffer && !tier.isPremiumTier()) {
            com.opera.max.web.PlanManager.getInstance().applyPlan(com.opera.max.web.PlanManager.PlanTier.Premium);
        } else if (!upgrade && tier.isPremiumPlusTier()) {
            com.opera.max.web.PlanManager.getInstance().reapplyPlan();
        } else if (!hasOffer && tier.isPremiumTier()
                && store.getCachedPurchase(SubscriptionProduct.PRODUCT_ID_LOW) != null) {
            com.opera.max.web.PlanManager.getInstance().reapplyPlan();
        }

        // Compares tiers before and after: a logged-in user who lost PremiumPlus or an active
        // Deluxe plan gets a VPN notification scheduled, and dropping below Premium from Premium
        // schedules a Deluxe one.
        com.opera.max.web.PlanManager.PlanTier currentTier = com.opera.max.web.PlanManager.getInstance().getCurrentPlan();
        if (vpn.isLoggedIn() && !currentTier.isPremiumPlusTier() && !isDeluxeActive()
                && (tier.isPremiumPlusTier() || wasDeluxe)) {
            applier.schedule(PaymentsManager.PlanType.AndroidSeldeVo);
        } else if (!currentTier.isPremiumOrAboveTier()
                && tier.isPremiumTier()) {
            applier.schedule(PaymentsManager.PlanType.DeluxePlan);
        }

        // Ranks each inactive plan with duplicate subscriptions by its highest comparePrices score
        // against its default option over options of a month or longer; a plan is ranked only if
        // every such option scores above zero.
        List updated = new ArrayList();
        for (SeldeVo item : (List<SeldeVo>) plans.getPlans()) {
            if (item.active || !item.hasDuplicateSubscriptions())
                continue;
            SubscriptionProduct pricing = item.getDefaultSubscription();
            if (pricing == null)
                continue;

            PlanSelection.RankedPlan match = null;
            boolean scanned = true;
            for (SubscriptionProduct product : (List<SubscriptionProduct>) item.getVisibleSubscriptions(null)) {
                if (product.duration.compareDuration(ProductState.SubscriptionPeriod.SD_1_month) < 0)
                    continue;
                int score = product != pricing ? comparePrices(pricing, product) : 0;
                if (score <= 0) {
                    // the default option or one without a saving ends the scan and records nothing
                    scanned = false;
                    break;
                }
                if (match == null || score > match.priority)
                    match = new PlanSelection.RankedPlan(item, score);
            }
            if (scanned && match != null)
                updated.add(match);
        }
        discounts.update(updated);

        // The discount promo follows PlanUtils' pending offer, not the ranking just computed.
        if (PlanUtils.getPendingOffer() != null) {
            PromoStateStore.Promo.VpnDiscount.markActivated();
        } else {
            PromoStateStore.Promo.VpnDiscount.reset();
        }
    }

    /**
     * Field initializers have already set an empty catalogue and no plan, so the store and scopes
     * start from those; saved new-plans scopes are then restored from settings.
     */
    PlanManager(StatusListener listener) {
        FeatureFlags.getInstance().initialize();
        flag = false;
        this.applier = new DelayedApplier();
        this.listener = listener;

        store = new SubscriptionManager(plans, plan);

        String saved = SettingsFacade.getSettings().vpnNewPlans.getValue();
        stateStore = SelectedScopes.parse(saved);
        stateStore.updateFrom(plans);
    }

    /**
     * The shared instance is owned by PaymentsManager.
     */
    static PlanManager instance() {
        return PaymentsManager.getInstance().getPurchaseState();
    }

    private boolean isDeluxeActive() {
        return plan != null && plan.getProduct().androidScope && plan.isActive();
    }

    boolean isFlag() {
        return flag;
    }

    /**
     * Persists the scopes and clears the new-plans promo only when commitPending reports a change;
     * returns whether it did.
     */
    boolean acceptNewPlans() {
        if (stateStore.commitPending()) {
            SettingsFacade.getSettings().vpnNewPlans.setValue(stateStore.serialize());
            PromoStateStore.Promo.NewVpnPlans.reset();
            return true;
        }
        return false;
    }

    /**
     * Reruns updatePlans and notifies only if resetAll changed the store; the snapshot is taken
     * first so the diff covers that change.
     */
    boolean refreshIfAllowed() {
        if (isUnfrozen()) {
            batch.snapshot();
            boolean changed = store.resetAll();
            if (changed) {
                refresh();
                batch.notifyChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Freezing also resets the store; both directions rerun updatePlans and report changes, since
     * getStatus reads differently while frozen.
     */
    boolean setFrozen(boolean value) {
        if (frozen != value) {
            batch.snapshot();
            this.frozen = value;
            if (value) {
                store.resetAll();
            }
            refresh();
            batch.notifyChanges();
            return true;
        }
        return false;
    }

    boolean addCustomList(List entries) {
        if (isUnfrozen()) {
            batch.snapshot();
            if (store.updatePurchases(entries)) {
                refresh();
                batch.notifyChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other mutators this writes while frozen too and sends no status notifications.
     */
    void recordUsage(String sku, long timestamp) {
        store.setCooldown(sku, timestamp);
    }

    boolean removePlans(List details) {
        if (isUnfrozen()) {
            batch.snapshot();
            if (store.updateDetails(details)) {
                refresh();
                batch.notifyChanges();
                return true;
            }
        }
        return false;
    }

    boolean isUnfrozen() {
        return !frozen;
    }

    /**
     * Returns false without work when the web feature is off or VpnManager returns the same plan
     * and catalogue objects, compared by reference.
     */
    boolean refreshCurrentPlan() {
        if (!FeatureFlags.isWebFeatureEnabled()) {
            return false;
        }
        VpnManager vpn = VpnManager.getInstance();
        PaymentsManager.PlanState newPlan = vpn.getSubscriptionPlan();
        VpnPlans newPlans = vpn.getDevicePlan();
        if (plan == newPlan && plans == newPlans) {
            return false;
        }
        // Read before plan is replaced so updatePlans can detect a lost Deluxe plan.
        boolean prevDeluxe = isDeluxeActive();
        batch.snapshot();

        plan = newPlan;
        plans = newPlans;
        Preferences.getInstance().put(PrefKey.SeldeVo, newPlan != null ? newPlan.getProduct().planId : null);

        VpnManager.UserInfo userInfo = vpn.getSessionUser();
        // The migrate-from-Deluxe promo shows only for a session user of that account type whose
        // plan exists but is not active.
        boolean dismissDeluxe = userInfo != null
                && userInfo.getAccountType().isSamsung()
                && newPlan != null
                && !newPlan.isActive();
        if (dismissDeluxe) {
            PromoStateStore.Promo.MigrateFromDeluxePlus.markActivated();
        } else {
            PromoStateStore.Promo.MigrateFromDeluxePlus.reset();
        }

        // The store is reloaded before updatePlans, which reads details and cached purchases from
        // it; the badge runs last since it reads visiblePlans.
        store.reload(newPlans, newPlan);
        updatePlans(prevDeluxe);
        updateNewPlansBadge();
        batch.notifyChanges();
        return true;
    }

    SeldeVo getCurrentPlanItem() {
        return plan != null ? plan.getProduct() : null;
    }

    /**
     * With a current plan, returns its store details, or null if it has no SKU; otherwise, or
     * without details, takes the first inactive catalogue subscription with details that
     * VpnManager does not already hold, preferring an Android-scope plan over the first other
     * match.
     */
    ProductState.ProductDetails findTargetPlan() {
        if (plan != null) {
            String sku = plan.getSku();
            if (sku == null) {
                return null;
            }
            ProductState.ProductDetails existing = store.getDetails(sku);
            if (existing != null) {
                return existing;
            }
        }

        VpnManager vpn = VpnManager.getInstance();
        ProductState.ProductDetails fallback = null;

        for (SeldeVo item : (List<SeldeVo>) plans.getPlans()) {
            if (item.active) {
                continue;
            }
            for (SubscriptionProduct pricing : (List<SubscriptionProduct>) item.getSubscriptions()) {
                ProductState.ProductDetails details = store.getDetails(pricing.subscriptionId);
                if (details == null) {
                    continue;
                }
                if (vpn.isSameStoredPlan(details.getToken(), details.getPeriodText())) {
                    continue;
                }
                if (item.androidScope) {
                    return details;
                }
                if (fallback == null) {
                    fallback = details;
                }
            }
        }
        return fallback;
    }

    PaymentsManager.PlanState getPlan() {
        return plan;
    }

    List getVisiblePlans() {
        return visiblePlans;
    }

    PlanSelection getDiscounts() {
        return discounts;
    }

    ProductState.ProductDetails getDefaultPlan() {
        return store.getDetails(SubscriptionProduct.PRODUCT_ID_LOW);
    }

    ProductState.SubscriptionStatus getDefaultStatus() {
        return store.getStatus(SubscriptionProduct.PRODUCT_ID_LOW);
    }

    /**
     * Cheapest per-month option over all inactive Android-scope plans; matchCount counts every
     * visible option, so the result is Aggregated when more than one was seen in total. Null when
     * there is none.
     */
    PlanInfo findBestOffer() {
        SubscriptionProduct bestPlan = null;
        int matchCount = 0;

        for (SeldeVo item : (List<SeldeVo>) plans.getPlans()) {
            if (item.active || !item.androidScope) {
                continue;
            }
            PaymentsManager.PlanState state = plan;
            String skip = (state != null && item.matches(state.getProduct()))
                    ? plan.getSku() : null;
            for (SubscriptionProduct sub : (List<SubscriptionProduct>) item.getVisibleSubscriptions(skip)) {
                matchCount++;
                if (bestPlan == null) {
                    bestPlan = sub;
                } else {
                    long candidatePrice = sub.perUnitMicros(Math.max(sub.duration.monthCount(), 1));
                    long currentPrice = bestPlan.perUnitMicros(Math.max(bestPlan.duration.monthCount(), 1));
                    if (candidatePrice < currentPrice) {
                        bestPlan = sub;
                    }
                }
            }
        }
        return bestPlan != null ? buildPlanInfo(bestPlan, matchCount) : null;
    }

    /**
     * Returns visible plans whose id is pending in the scope store, in visiblePlans order; with a
     * current plan, keeps only those whose best price is higher than the current product's, or
     * that have none while it has one.
     */
    List getSubscribedPlans() {
        Set planIds = stateStore.getPending();
        if (planIds.isEmpty()) {
            return new ArrayList(0);
        }

        PriceComparator comparator = plan != null ? new PriceComparator(plan) : null;
        List matches = new ArrayList(planIds.size());
        for (SeldeVo item : (List<SeldeVo>) visiblePlans) {
            if (planIds.contains(item.planId)
                    && (comparator == null || comparator.comparePlans(plan.getProduct(), item) < 0)) {
                matches.add(item);
            }
        }
        return matches;
    }

    /**
     * Same cheapest-option pick as findBestOffer but for one plan; Aggregated when that plan has
     * more than one visible option.
     */
    PlanInfo getOfferFor(SeldeVo target) {
        PlanInfo result = null;
        PaymentsManager.PlanState state = plan;
        String skip = (state != null && target.matches(state.getProduct()))
                ? plan.getSku() : null;

        List items = target.getVisibleSubscriptions(skip);
        SubscriptionProduct bestPlan = null;
        for (SubscriptionProduct sub : (List<SubscriptionProduct>) items) {
            if (bestPlan == null) {
                bestPlan = sub;
            } else {
                long candidatePrice = sub.perUnitMicros(Math.max(sub.duration.monthCount(), 1));
                long currentPrice = bestPlan.perUnitMicros(Math.max(bestPlan.duration.monthCount(), 1));
                if (candidatePrice < currentPrice) {
                    bestPlan = sub;
                }
            }
        }
        return bestPlan != null ? buildPlanInfo(bestPlan, items.size()) : result;
    }

    /**
     * Rounded percentage difference of per-month prices, 0 when equal, -1 when either period has
     * no whole month. Cached purchase amounts are used only when both exist in one currency, else
     * catalogue prices. E.g. 12 months at 60000000 vs 1 month at 10000000 gives averages 5000000
     * and 10000000, so 50.
     */
    int comparePrices(SubscriptionProduct a, SubscriptionProduct b) {
        int aMonths = a.duration.monthCount();
        int bMonths = b.duration.monthCount();
        if (aMonths <= 0 || bMonths <= 0) {
            return -1;
        }

        ProductState.CachedPurchase aRecord = store.getCachedPurchase(a.subscriptionId);
        ProductState.PurchaseInfo aInfo = aRecord != null ? aRecord.getPurchase(false) : null;

        ProductState.CachedPurchase bRecord = store.getCachedPurchase(b.subscriptionId);
        ProductState.PurchaseInfo bInfo = bRecord != null ? bRecord.getPurchase(false) : null;

        long aPrice;
        long bPrice;
        if (aInfo != null && bInfo != null
                && StringUtils.equals(aInfo.period.getCurrency(), bInfo.period.getCurrency())) {
            aPrice = aInfo.period.getAmountMicros();
            bPrice = bInfo.period.getAmountMicros();
        } else {
            aPrice = a.perUnitMicros(1);
            bPrice = b.perUnitMicros(1);
        }

        long avgA = aPrice / aMonths;
        long avgB = bPrice / bMonths;
        if (avgA == avgB) {
            return 0;
        }
        if (avgA == 0 || avgB == 0) {
            return 100;
        }
        return Math.round(Math.abs(avgA - avgB) * 100f / Math.max(avgA, avgB));
    }

    long getTotalBytes() {
        return store.getPollingInterval(flag);
    }

    ProductState.CachedPurchase getRecord(String sku) {
        return store.getCachedPurchase(sku);
    }

    ProductState.ProductDetails getPlanByKey(String sku) {
        return store.getDetails(sku);
    }

    /**
     * While frozen, every SKU the store lists reads as Unsupported; NotInList passes through
     * unchanged.
     */
    ProductState.SubscriptionStatus getStatus(String sku) {
        ProductState.SubscriptionStatus status = store.getStatus(sku);
        return status != ProductState.SubscriptionStatus.NotInList && !isUnfrozen()
                ? ProductState.SubscriptionStatus.Unsupported : status;
    }

    Set getAllNames() {
        return store.getSkus();
    }

    /**
     * A frozen manager exposes no SKUs; includeAll chooses all SKUs over active ones.
     */
    Set getNamesFor(boolean includeAll) {
        if (isUnfrozen()) {
            return includeAll ? getAllNames() : store.getActiveSkus();
        }
        return new HashSet();
    }

    String formatPrice(SubscriptionProduct product, int months) {
        return formatPriceFor(product, months, 1);
    }

    /**
     * Price of divisor months out of a months-long period: with a cached purchase, amount ×
     * divisor / months in its currency, e.g. 60000000 micros, 12 months, divisor 1 gives 5000000;
     * otherwise the product formats its own share. Non-positive months or divisor become 1.
     */
    String formatPriceFor(SubscriptionProduct product, int months, int divisor) {
        if (months <= 0) {
            months = 1;
        }
        if (divisor <= 0) {
            divisor = 1;
        }

        ProductState.CachedPurchase entry = store.getCachedPurchase(product.subscriptionId);
        ProductState.PurchaseInfo info = entry != null ? entry.getPurchase(false) : null;
        if (info != null) {
            if (months == divisor) {
                return SubscriptionProduct.formatPrice(info.period.getAmountMicros(), info.period.getCurrency());
            }
            return SubscriptionProduct.formatPrice(
                    info.period.getAmountMicros() * divisor / months, info.period.getCurrency());
        }
        return product.formatShare(months, divisor);
    }

    boolean isSynced() {
        return store.hasDetails();
    }

    /**
     * True if any inactive catalogue plan has subscriptions, without the current-plan filter that
     * visiblePlans applies.
     */
    boolean hasVisiblePlan() {
        for (SeldeVo item : (List<SeldeVo>) plans.getPlans()) {
            if (!item.active && item.hasSubscriptions()) {
                return true;
            }
        }
        return false;
    }

    boolean isEnabledFor(String feature, String plan) {
        return store.isStored(feature, plan);
    }
}
