/*
 * Keeps the app's subscription state in step with Play Billing. It owns one BillingClient,
 * connects it on start or resume, lists subscription purchases, filters and acknowledges them, and
 * hands the result to a PlanManager whose changes are broadcast to PlanListener callbacks. A
 * purchase request waits in a single-slot pending holder until processPurchases consumes it after
 * a fresh purchase query, which may first fetch product details before the billing flow is
 * launched. The purchase and product-detail query callbacks are reposted to the main thread and
 * compare their captured client with the current billingClient, so replies from a replaced or
 * ended connection are dropped. start must run before refreshes or purchase requests do anything,
 * and stop ends the connection, releases the timers and reports any waiting request as failed.
 */
package app.seldevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.LooperTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.MessageTask;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimerFactory;
import com.opera.max.util.TimerRegistry;
import com.opera.max.web.BoostManager;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.PlanManager.PlanTier;

import app.ui.StringUtils;
import lifecycle.UiLifecycle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PaymentsManager implements PurchasesUpdatedListener {
    /**
     * Billing is turned off in test builds; start, requestPurchase, refreshIfActive and the
     * listener methods check this flag, so in such builds nothing connects and no listener is
     * registered.
     */
    private static final boolean enabled = !BoostManager.isTestBuild();

    /**
     * Created by getInstance on first call and reused afterwards.
     */
    private static PaymentsManager instance = null;

    /**
     * Immutable snapshot of the purchase fields that PlanManager works with, taken from a billing
     * Purchase.
     */
    public static class PurchaseRecord {
        private final String productId;
        private final String token;
        private final String packageName;
        private final boolean autoRenew;
        private final long purchaseTime;

        private PurchaseRecord(String productId, String token, String packageName, boolean autoRenew, long purchaseTime) {
            this.productId = productId;
            this.token = token;
            this.packageName = packageName;
            this.autoRenew = autoRenew;
            this.purchaseTime = purchaseTime;
        }

        /**
         * Takes the product id from ProductState.getFirstSku. When that yields null, the case is
         * logged through ResponseUtils.onRetry and null is returned, and processPurchases then
         * skips that purchase.
         */
        private static PurchaseRecord fromPurchase(Purchase purchase) {
            String productId = ProductState.getFirstSku(purchase);
            if (productId != null) {
                return new PurchaseRecord(
                        productId,
                        purchase.getPurchaseToken(),
                        purchase.getPackageName(),
                        purchase.isAutoRenewing(),
                        purchase.getPurchaseTime());
            } else {
                ResponseUtils.onRetry("Purchase.getProducts().isEmpty()");
                return null;
            }
        }

        public String getPackageName() {
            return packageName;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public String getToken() {
            return token;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isAutoRenewing() {
            return autoRenew;
        }

        /**
         * Compares all five fields one by one; other must not be null because its getters are
         * called directly.
         */
        public boolean isSameAs(PurchaseRecord other) {
            return StringUtils.equals(productId, other.getProductId())
                && StringUtils.equals(token, other.getToken())
                && StringUtils.equals(packageName, other.getPackageName())
                && autoRenew == other.isAutoRenewing()
                && purchaseTime == other.getPurchaseTime();
        }
    }

    /**
     * Plan type passed between screens as a Serializable intent extra under one fixed key.
     */
    public enum PlanType {
        DeluxePlan,
        AndroidSeldeVo;

        /**
         * Returns null when the intent is null, the extra is missing, or the extra holds something
         * other than a PlanType.
         */
        public static PlanType fromIntent(Intent intent) {
            Serializable value = intent != null ?
                intent.getSerializableExtra("com.opera.max.payments.PaymentsManager.PlanType") :
                null;
            return value instanceof PlanType ? (PlanType) value : null;
        }

        /**
         * Maps the deluxe setting to a constant: when it is enabled the result is AndroidSeldeVo,
         * otherwise DeluxePlan.
         */
        public static PlanType current() {
            return PlanUtils.isDeluxeEnabled() ? AndroidSeldeVo : DeluxePlan;
        }

        public static void clearFromIntent(Intent intent) {
            if (intent != null) {
                intent.removeExtra("com.opera.max.payments.PaymentsManager.PlanType");
            }
        }

        /**
         * Each of the three resource getters passes the tier from getPremiumPlan to a
         * PurchaseDialogs lookup, so both constants resolve through either PremiumPlus or Premium.
         */
        public int getNameRes() {
            return PurchaseDialogs.planLabelRes(getPremiumPlan());
        }

        public int getDescRes() {
            return PurchaseDialogs.planColorRes(getPremiumPlan());
        }

        public int getIconRes() {
            return PurchaseDialogs.planDescriptionRes(getPremiumPlan());
        }

        /**
         * AndroidSeldeVo maps to PremiumPlus and DeluxePlan maps to Premium.
         */
        public PlanTier getPremiumPlan() {
            return isVpn() ? PlanTier.PremiumPlus : PlanTier.Premium;
        }

        public boolean isVpn() {
            return this == AndroidSeldeVo;
        }

        public boolean isDeluxe() {
            return this == DeluxePlan;
        }

        /**
         * Stores the constant itself under the same key that fromIntent and clearFromIntent use; a
         * null intent is ignored.
         */
        public void putInIntent(Intent intent) {
            if (intent != null) {
                intent.putExtra("com.opera.max.payments.PaymentsManager.PlanType", this);
            }
        }
    }

    /**
     * Set by start and cleared by stop; async replies check it so that results arriving after stop
     * are dropped or reported as failures.
     */
    boolean started;
    /**
     * While true, processPurchases asks PlanManager for names under the restore flag. It is set on
     * billing ready and on resume, and cleared once a product-detail query for the current client
     * answers.
     */
    boolean pendingRestore;
    /**
     * Current client, or null when disconnected; async replies compare their captured client with
     * it to ignore stale connections.
     */
    BillingClient billingClient;
    /**
     * Set true by resetState when setup fails, and set false by onBillingReady and stop.
     */
    private boolean activeSubscription;
    /**
     * True from connect until setup succeeds or the client is ended, so refreshIfActive and
     * requestPurchase don't open a second connection while one is in progress.
     */
    private boolean connecting;

    /**
     * Holds at most one purchase request; a newer request replaces an older one.
     */
    final PendingRequestHolder pending = new PendingRequestHolder();
    final PlanManager purchaseState = new PlanManager(new PlanChangeListener(this));

    /**
     * Fired by notifyListeners. It holds PlanListenerTask wrappers, so removePlanListener can find
     * them by their owner.
     */
    private final TimerRegistry planCallbacks = new TimerRegistry();
    /**
     * Delivers product events to the ProductEventMessage wrappers added by addProductListener.
     */
    private final EventDispatcher productCallbacks = new EventDispatcher();

    /**
     * Connected means a client exists and reports ready; the billing calls in queryPurchases
     * depend on this check having passed.
     */
    final boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    private boolean isConnecting() {
        return billingClient != null && connecting;
    }

    /**
     * Any exception from verification counts as an invalid signature, so such a purchase is
     * skipped instead of aborting processPurchases.
     */
    private static boolean isValidSignature(Purchase purchase) {
        try {
            return SignatureVerifier.verify(purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fires after AdTiming.getConnectTimeout milliseconds. If setup still hasn't finished, it logs
     * the timeout and calls connect, which ends the old client first and starts a new one with a
     * fresh timeout.
     */
    private final LooperTask connectTimeout = new LooperTask() {
        @Override
        protected void runTask() {
            if (isConnecting()) {
                ResponseUtils.onRetry("PaymentsManager.connectTimeout" + " :: timeout=" + AdTiming.getConnectTimeout());
                connect();
            }
        }
    };

    /**
     * Setup listener bound to one client. Each callback posts one of two main-looper tasks and
     * cancels the other, so handling runs on the main thread and, if both were queued, only the
     * latest state is acted on.
     */
    class BillingClientListener implements BillingClientStateListener {
        private final BillingClient client;

        private final LooperTask reconnectHandler = new LooperTask(Looper.getMainLooper()) {
            @Override
            protected void runTask() {
                handleConnected();
            }
        };

        private final LooperTask timeoutHandler = new LooperTask(Looper.getMainLooper()) {
            @Override
            protected void runTask() {
                handleDisconnected();
            }
        };

        BillingClientListener(BillingClient client) {
            this.client = client;
        }

        /**
         * Reconnects only while still started and with no client, so a stop or a connect made in
         * between suppresses the retry.
         */
        public static void retry(BillingClientListener listener) {
            listener.retryIfNeeded();
        }

        private void retryIfNeeded() {
            if (started && billingClient == null) {
                connect();
            }
        }

        /**
         * Ignored once this listener's client has been replaced. isActive() is read before
         * onBillingReady clears it: if an earlier setup had failed through resetState, the
         * recovered connection starts connectRetry's 5-second polling. If setup finished without a
         * ready client, the client is ended and resetState freezes the plan state and fails any
         * waiting request.
         */
        private void handleConnected() {
            if (billingClient == client) {
                if (isConnected()) {
                    connecting = false;
                    connectTimeout.cancel();
                    boolean hadActiveSubscription = isActive();
                    onBillingReady();
                    if (hadActiveSubscription) {
                        connectRetry.scheduleRetry();
                    }
                } else {
                    disconnect();
                    resetState();
                }
            }
        }

        /**
         * Ignored for a replaced client. Otherwise it ends the client, fails any waiting purchase
         * request and, after 2500 ms, posts a GroupRunnable for this listener on the main handler.
         */
        private void handleDisconnected() {
            if (billingClient == client) {
                disconnect();
                PurchaseDialogs.showSubscribeErrorFor(pending.request);
                pending.clear();
                MainThread.getInstance().getHandler().postDelayed(new GroupRunnable(this), 2500L);
            }
        }

        /**
         * Both success and failure post reconnectHandler, whose handleConnected tells them apart
         * through isReady and ignores billingResult.
         */
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            timeoutHandler.cancel();
            reconnectHandler.post();
        }

        @Override
        public void onBillingServiceDisconnected() {
            // The service dropped, so any queued success handling is cancelled and
            // handleDisconnected runs instead.
            reconnectHandler.cancel();
            timeoutHandler.post();
        }
    }

    /**
     * Both this listener and the locale listener below are registered in start and removed in
     * stop.
     */
    private final VpnManager.PlanListener purchaseListener = new RefreshListener(this);

    private final LocaleUtils.LocaleListener localeListener = new LocaleChangeListener();

    /**
     * Receives product events; its calls arrive through ProductEventMessage.
     */
    public interface ProductListener {
        void onProductResult(String sku, ProductState.SubscriptionStatus successCallback, ProductState.SubscriptionStatus failureCallback);
        void onStatusMessage(String statusMessage);
    }

    private static class ProductEventMessage extends MessageTask {
        static class ProductEventData {
            final String sku;
            final ProductState.SubscriptionStatus successCallback;
            final ProductState.SubscriptionStatus failureCallback;

            ProductEventData(String sku, ProductState.SubscriptionStatus successCallback, ProductState.SubscriptionStatus failureCallback) {
                this.sku = sku;
                this.successCallback = successCallback;
                this.failureCallback = failureCallback;
            }
        }

        ProductEventMessage(ProductListener productListener) {
            super(productListener);
        }

        @Override
        protected boolean onMessage(int index, int event, int arg, Object msg) {
            switch (event) {
                case 0:
                    if (msg instanceof String) {
                        ((ProductListener) getListener()).onStatusMessage((String) msg);
                    }
                    break;
                case 1:
                    if (msg instanceof ProductEventData) {
                        ProductEventData data = (ProductEventData) msg;
                        ((ProductListener) getListener()).onProductResult(data.sku, data.successCallback, data.failureCallback);
                    }
                    break;
            }
            return true;
        }
    }

    private void cancelRetryTimer() {
        retryTimer.cancel();
    }

    /**
     * Resetting nextPeriod to -1 lets schedulePeriodAt arm the timer again, even for the same
     * target time.
     */
    private void cancelPeriodTimer() {
        periodTimer.cancel();
        nextPeriod = -1;
    }

    /**
     * Ending any existing client first keeps at most one client live; the new one reports purchase
     * updates to onPurchasesUpdated. With a timeout of zero or less, only the setup callbacks can
     * end the attempt.
     */
    private void connect() {
        disconnect();

        billingClient = BillingClient.newBuilder(BoostApplication.getAppContext())
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(this).build();
        connecting = true;

        billingClient.startConnection(new BillingClientListener(billingClient));

        long connectTimeout = AdTiming.getConnectTimeout();
        if (connectTimeout > 0) {
            this.connectTimeout.schedule(connectTimeout);
        }
    }

    /**
     * Does nothing without a client. Setting billingClient to null makes replies still in flight
     * for the old client fail their identity checks, and any connectRetry polling stops.
     */
    private void disconnect() {
        if (billingClient != null) {
            connecting = false;
            connectTimeout.cancel();
            billingClient.endConnection();
            billingClient = null;
            connectRetry.reset();
        }
    }

    /**
     * Event number 1 matches the ProductEventData branch in ProductEventMessage.onMessage.
     */
    private void postProductEvent(String sku, ProductState.SubscriptionStatus successCallback, ProductState.SubscriptionStatus failureCallback) {
        productCallbacks.post(new ProductEventMessage.ProductEventData(sku, successCallback, failureCallback), 1);
    }

    public static PaymentsManager getInstance() {
        if (instance == null) {
            instance = new PaymentsManager();
        }
        return instance;
    }

    /**
     * Polls refreshIfActive every 5 s while the state is unfrozen, VPN isn't enabled and there is
     * no current plan item. scheduleRetry sets the count to 1; each run refreshes and reschedules
     * while the count is below 24, so a series has at most 24 runs, about 2 minutes, before the
     * count returns to 0.
     */
    private class RetryScheduler {
        private int retryCount;
        private final LooperTask retryHandler = new LooperTask(Looper.getMainLooper()) {
            @Override
            protected void runTask() {
                refreshIfActive();
                if (retryCount < 24 && shouldRetry()) {
                    retryCount++;
                    retryHandler.schedule(5000L);
                } else {
                    retryCount = 0;
                }
            }
        };

        private boolean shouldRetry() {
            return purchaseState.isUnfrozen() && !PlanManager.isVpnEnabled() && purchaseState.getCurrentPlanItem() == null;
        }

        void reset() {
            retryCount = 0;
            retryHandler.cancel();
        }

        /**
         * Does nothing while a polling series is already running, that is, while the count is
         * above zero.
         */
        void scheduleRetry() {
            if (retryCount == 0 && shouldRetry()) {
                retryCount++;
                retryHandler.schedule(5000L);
            }
        }
    }

    /**
     * Three uptime timers, each created in startTimers and released in stopTimers: the periodic
     * refresh, the period boundary, and the 15-minute acknowledgement retry.
     */
    private final TimerFactory.TimerHolder refreshTimer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
    private final TimerFactory.TimerCallback refreshTimerTask = new IconLoadListener(this);

    private final TimerFactory.TimerHolder periodTimer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
    /**
     * Target time of the armed period timer, or -1 when none is armed.
     */
    private long nextPeriod = -1;
    private final TimerFactory.TimerCallback periodTask = new ActionForwarder(this);

    private final TimerFactory.TimerHolder retryTimer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
    private final TimerFactory.TimerCallback retryTask = new RefreshForwarder(this);

    private final RetryScheduler connectRetry = new RetryScheduler();

    public PaymentsManager() {
    }

    /**
     * Recomputes the current plan first, then refreshes from billing.
     */
    private void syncAndRefresh() {
        refreshIfNeeded();
        refreshIfActive();
    }

    private static void saveSettings() {
        VpnManager.getInstance().refreshDevicePlan();
    }

    private void handleSettingsReset() {
        VpnManager.getInstance().scheduleFetch(false);
        scheduleRefreshTimer();
    }

    /**
     * Arms the period timer for the next multiple of purchaseState.getTotalBytes() after now.
     * Example: now 10,250 with length 1,000 gives 10,250 − 250 + 1,000 = 11,000, a delay of 750. A
     * length of zero or less cancels the timer.
     */
    private void scheduleNextPeriod() {
        long now = Clock.now();
        long periodLength = purchaseState.getTotalBytes();
        long nextPeriodStart = periodLength > 0 ? (now - (now % periodLength) + periodLength) : 0;
        if (nextPeriodStart > 0) {
            schedulePeriodAt(nextPeriodStart);
        } else {
            cancelPeriodTimer();
        }
    }

    final void notifyListeners() {
        planCallbacks.fireAll();
    }

    /**
     * The non-short-circuit | runs both setFrozen and updateActive, so a single notification
     * covers either change. After that, any waiting request fails and the period and retry timers
     * stop.
     */
    private void resetState() {
        if (purchaseState.setFrozen(true)
            | updateActive(true)) {
            notifyListeners();
        }

        PurchaseDialogs.showSubscribeErrorFor(pending.request);
        pending.clear();
        cancelPeriodTimer();
        cancelRetryTimer();
    }

    /**
     * Marks the next purchase pass as a restore, so processPurchases asks PlanManager for names
     * under that flag.
     */
    private void onBillingReady() {
        if (updateActive(false)) {
            notifyListeners();
        }

        pendingRestore = true;
        queryPurchases();
    }

    /**
     * Does nothing in test builds; otherwise it marks a restore pass and either re-queries or
     * connects.
     */
    private void onResume() {
        if (enabled) {
            pendingRestore = true;
            refreshIfActive();
        }
    }

    /**
     * 900,000 ms is 15 minutes; armed after a failed acknowledgement.
     */
    private void scheduleRetry() {
        retryTimer.start(900000L, retryTask);
    }

    public static void saveAllSettings() {
        saveSettings();
    }

    /**
     * A period of zero or less disables the periodic refresh.
     */
    private void scheduleRefreshTimer() {
        long period = AdTiming.getRefreshPeriod();
        if (period > 0) {
            refreshTimer.start(period, refreshTimerTask);
        }
    }

    public static void resume(PaymentsManager pm) {
        pm.onResume();
    }

    /**
     * Returns true only when the value changed, so callers notify listeners only on real
     * transitions.
     */
    private boolean updateActive(boolean active) {
        if (activeSubscription != active) {
            activeSubscription = active;
            return true;
        }
        return false;
    }

    public static void resetSettings(PaymentsManager pm) {
        pm.handleSettingsReset();
    }

    /**
     * Restarting is skipped when the same target is already armed; the delay is the time remaining
     * until that target.
     */
    private void schedulePeriodAt(long timeMs) {
        if (nextPeriod != timeMs) {
            nextPeriod = timeMs;
            long delay = timeMs - Clock.now();
            periodTimer.start(delay, periodTask);
        }
    }

    public static void notifyProduct(PaymentsManager pm, String sku, ProductState.SubscriptionStatus successCallback, ProductState.SubscriptionStatus failureCallback) {
        pm.postProductEvent(sku, successCallback, failureCallback);
    }

    public static void refresh(PaymentsManager pm) {
        pm.syncAndRefresh();
    }

    /**
     * createTimer runs on each holder before anything can start it; only the refresh timer is
     * armed here, and the other two are armed on demand.
     */
    private void startTimers() {
        refreshTimer.createTimer();
        scheduleRefreshTimer();

        periodTimer.createTimer();

        retryTimer.createTimer();
    }

    /**
     * Resetting nextPeriod keeps the next schedulePeriodAt from being skipped after the timer was
     * released.
     */
    private void stopTimers() {
        retryTimer.release();

        periodTimer.release();
        nextPeriod = -1;

        refreshTimer.release();
    }

    /**
     * Consumes the waiting request up front. product.purchase supplies the product details and
     * product.sku the offer token. For ids where SubscriptionProduct.isLowProductId is false,
     * asking for the plan already in effect shows the renew dialog (unless that plan is free) and
     * returns without launching. Otherwise the target plan, or the default plan if there is none,
     * becomes the subscription being replaced, with its getPeriodText() passed as the old purchase
     * token.
     */
    private void launchPurchaseFlow(ActivityTarget activityTarget, ProductState.PurchaseInfo product) {
        pending.clear();

        Activity activity = activityTarget.activity;
        String productId = activityTarget.label;

        BillingFlowParams.Builder builder = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.purchase)
                .setOfferToken(product.sku)
                .build()));

        String currentSku = null;
        boolean lowProductId = SubscriptionProduct.isLowProductId(productId);
        if (!lowProductId) {
            ProductState.ProductDetails currentPlanItem = purchaseState.findTargetPlan();
            if (currentPlanItem != null) {
                if (StringUtils.equals(productId, currentPlanItem.getToken())) {
                    if (!currentPlanItem.isFree()) {
                        PurchaseDialogs.showRenewDialog(activity, new GooglePlayProduct(currentPlanItem.getToken(), currentPlanItem.getPeriodText(), currentPlanItem.getPriceText()));
                    }
                    return;
                }
            } else {
                currentPlanItem = purchaseState.getDefaultPlan();
            }
            if (currentPlanItem != null) {
                currentSku = currentPlanItem.getToken();
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams
                    .newBuilder()
                    .setOldPurchaseToken(currentPlanItem.getPeriodText())
                    .setSubscriptionReplacementMode(1)
                    .build());

            }
        }

        // Needs a connected client; this method is reached only from processPurchases.
        int responseCode = billingClient.launchBillingFlow(activity, builder.build()).getResponseCode();

        // On success, logs "billing_flow" with "old->new" when a plan is being replaced and with
        // just the new id otherwise, then posts the product id with code OK. OK is numerically 0,
        // the status-message event in ProductEventMessage.
        String eventName;
        String eventValue;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                eventName = "billing_flow";
                eventValue = !StringUtils.isBlank(currentSku) ?
                    PurchaseDialogs.stripProductionPrefix(currentSku) + "->" + PurchaseDialogs.stripProductionPrefix(productId) :
                    PurchaseDialogs.stripProductionPrefix(productId);
                PurchaseDialogs.logPurchaseEvent(eventName, eventValue);
                productCallbacks.post(productId, BillingClient.BillingResponseCode.OK);
                break;
            // ITEM_ALREADY_OWNED is ignored without a dialog; every other failure shows the
            // subscribe error.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                break;
            default:
                PurchaseDialogs.showSubscribeErrorFor(activityTarget);
                break;
        }
    }

    /**
     * Listeners are told and the period timer is re-armed only when PlanManager reports a change.
     */
    private void refreshIfNeeded() {
        if (purchaseState.refreshCurrentPlan()) {
            notifyListeners();
            scheduleNextPeriod();
        }
    }

    /**
     * Expects a connected client: every caller checks isConnected first or runs right after setup
     * succeeded.
     */
    private void queryPurchases() {
        refreshIfNeeded();

        // Without subscription support the state is frozen and any waiting request fails; any
        // other code that is not OK also fails the request.
        BillingResult result = billingClient.isFeatureSupported("subscriptions");
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                if (purchaseState.setFrozen(true)) {
                    notifyListeners();
                }
                break;
            case BillingClient.BillingResponseCode.OK:
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType("subs")
                    .build();

                // Captured so that the reply can be matched against the client that is current
                // when it arrives.
                BillingClient client = billingClient;
                client.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                        MainThread.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Replies from an ended or replaced client are dropped, leaving
                                // any waiting request for the next query.
                                if (client == billingClient && isConnected()) {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        processPurchases(purchases);
                                    } else if (pending.request != null) {
                                        PurchaseDialogs.showSubscribeErrorFor(pending.request);
                                        pending.clear();
                                    }
                                }
                            }
                        });
                    }
                });

                // Returns here so that the waiting request is kept for processPurchases instead of
                // being failed below.
                scheduleNextPeriod();
                return;
        }

        if (pending.request != null) {
            PurchaseDialogs.showSubscribeErrorFor(pending.request);
            pending.clear();
        }

        scheduleNextPeriod();
    }

    /**
     * Runs on the main thread with a query's purchase list. It filters, acknowledges and records
     * purchases, then resolves the waiting request: either it launches the flow directly, or it
     * first fetches product details when restore names are due or the request has no cached
     * details.
     */
    final void processPurchases(List purchases) {
        cancelRetryTimer();

        refreshIfNeeded();
        // A successful query unfreezes the state; the change is kept for the combined notification
        // below.
        boolean frozenChanged = purchaseState.setFrozen(false);

        Set<String> sourcePlanNames = purchaseState.getAllNames();
        List<PurchaseRecord> updatedPurchases = new ArrayList<>();

        for (Object obj : purchases) {
            Purchase purchase = (Purchase) obj;
            if (purchase != null) {
                PurchaseRecord purchaseRecord = PurchaseRecord.fromPurchase(purchase);
                if (purchaseRecord != null) {
                    String productId = purchaseRecord.getProductId();
                    // A purchase counts only when PlanManager knows its product, it is in the
                    // PURCHASED state, and its signature verifies.
                    if (sourcePlanNames.contains(productId)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && isValidSignature(purchase)) {
                        boolean lowProductId = SubscriptionProduct.isLowProductId(productId);
                        // Only products passing isLowProductId are acknowledged here; a failed
                        // acknowledgement while still started arms the 15-minute retry timer.
                        if (lowProductId && !purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                    MainThread.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (started && result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                scheduleRetry();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        // Other products are passed on only when VpnManager hasn't already stored
                        // the same product and token.
                        if (lowProductId || !VpnManager.getInstance().isSameStoredPlan(purchaseRecord.getProductId(), purchase.getPurchaseToken())) {
                            updatedPurchases.add(purchaseRecord);
                        }
                    }
                }
            }
        }

        // The non-short-circuit | makes removePlans run even when the frozen state has changed.
        if (purchaseState.removePlans(updatedPurchases)
            | frozenChanged) {
            notifyListeners();
        }

        // Copied into a HashSet so the request's product id can be added without duplicates and
        // without altering PlanManager's collection.
        Set<String> productIds = new HashSet<>(purchaseState.getNamesFor(pendingRestore));
        // The request is taken and cleared here; create may already fail it with a dialog and
        // return null.
        PendingPurchase pendingPurchase = PendingPurchase.create(purchaseState, pending.request);
        pending.clear();

        // A details query is needed when restore names are due or the request has no cached
        // product details; in the second case the request's product id is added to the query.
        if (!productIds.isEmpty() || pendingPurchase != null && pendingPurchase.product == null) {
            if (pendingPurchase != null && pendingPurchase.product == null) {
                productIds.add(pendingPurchase.request.label);
            }

            List<QueryProductDetailsParams.Product> products = new ArrayList<>(productIds.size());
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("subs")
                    .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
                .newBuilder()
                .setProductList(products)
                .build();

            BillingClient client = billingClient;

            client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult result, List productDetails) {
                    MainThread.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // pendingRestore is cleared only for the current client, so a stale
                            // reply doesn't cancel a restore that is still due.
                            if (client == billingClient) {
                                pendingRestore = false;
                            }
                            if (started) {
                                if (client == billingClient) {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (purchaseState.addCustomList(productDetails)) {
                                            notifyListeners();
                                        }
                                    }
                                    // A request made while the query was running takes priority
                                    // over the one that started it. With details now cached, the
                                    // request goes back through requestPurchase, which queries
                                    // purchases again before launching; without details it fails.
                                    PendingPurchase pp = PendingPurchase.resolve(purchaseState, pending, pendingPurchase);
                                    pending.clear();
                                    if (pp != null) {
                                        if (pp.product != null) {
                                            requestPurchase(pp.request);
                                        } else {
                                            PurchaseDialogs.showSubscribeErrorFor(pp.request);
                                        }
                                    }
                                    return;
                                }
                            }
                            // After stop or a client switch, the original request is reported as
                            // failed.
                            if (pendingPurchase != null) {
                                PurchaseDialogs.showSubscribeErrorFor(pendingPurchase.request);
                            }
                        }
                    });
                }
            });
        } else if (pendingPurchase != null) {
            // No query is needed and the request already has details, so the billing flow starts
            // at once.
            launchPurchaseFlow(pendingPurchase.request, pendingPurchase.product);
        }

        scheduleNextPeriod();
    }

    public interface PlanListener {
        public void onChanged();
    }

    private static class PlanListenerTask extends ListenerTask {
        PlanListenerTask(PlanListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((PlanListener) getListener()).onChanged();
        }
    }

    /**
     * Ignored in test builds; the callback is wrapped in a PlanListenerTask so that
     * notifyListeners can fire it through the registry.
     */
    public void addPlanListener(PlanListener callback) {
        if (enabled) {
            planCallbacks.add(new PlanListenerTask(callback));
        }
    }

    PlanManager getPurchaseState() {
        return purchaseState;
    }

    /**
     * CREATE and RESUME both trigger a refresh, and DESTROY calls onDestroy.
     */
    public void onLifecycleEvent(UiLifecycle.Event event) {
        switch (event) {
            case CREATE:
            case RESUME:
                onResume();
                break;
            case DESTROY:
                onDestroy();
                break;
            default:
                break;
        }
    }

    /**
     * True after a failed setup, until onBillingReady or stop clears it.
     */
    public boolean isActive() {
        return activeSubscription;
    }

    public boolean hasPendingPurchases() {
        return purchaseState.isFlag();
    }

    public void onDestroy() {
        if (purchaseState.acceptNewPlans()) {
            notifyListeners();
        }
    }

    /**
     * While a connection is in progress nothing happens; once setup succeeds, onBillingReady runs
     * the query.
     */
    public void refreshIfActive() {
        if (enabled && started) {
            if (isConnected()) {
                queryPurchases();
            } else if (!isConnecting()) {
                connect();
            }
        }
    }

    public void removeProductListener(ProductListener callback) {
        if (enabled) {
            productCallbacks.removeListener(callback);
        }
    }

    public void removePlanListener(PlanListener callback) {
        if (enabled) {
            planCallbacks.removeByOwner(callback);
        }
    }

    /**
     * The result and the list are ignored: each update triggers a fresh purchase query on the main
     * thread, and a ready client is checked when that query runs.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        MainThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (enabled && isConnected()) {
                    queryPurchases();
                }
            }
        });
    }

    /**
     * Repeated calls are ignored until stop. Timers are created before anything can schedule them,
     * and the onResume at the end opens the connection.
     */
    public void start() {
        if (enabled && !started) {
            started = true;
            startTimers();
            LocaleUtils.getInstance().addListener(localeListener);
            VpnManager.getInstance().refreshDevicePlan();
            VpnManager.getInstance().addPlanListener(purchaseListener);
            refreshIfNeeded();
            onResume();
        }
    }

    /**
     * The request is stored first. When connected, purchaseState.recordUsage is called with the
     * label and 60000, and purchases are queried so that processPurchases consumes the request;
     * otherwise the request waits for the connection, whose successful setup runs that same query.
     */
    public void requestPurchase(ActivityTarget target) {
        if (enabled && started) {
            pending.set(target);
            if (isConnected()) {
                purchaseState.recordUsage(target.label, 60000L);
                queryPurchases();
            } else if (!isConnecting()) {
                connect();
            }
        }
    }

    /**
     * The state is reset and any waiting request fails before the listeners are removed, and the
     * client is ended before the timers are released; async replies arriving afterwards see
     * started as false.
     */
    public void stop() {
        if (enabled && started) {
            started = false;
            activeSubscription = false;
            if (purchaseState.refreshIfAllowed()) {
                notifyListeners();
            }

            PurchaseDialogs.showSubscribeErrorFor(pending.request);
            pending.clear();

            VpnManager.getInstance().removePlanListener(purchaseListener);
            LocaleUtils.getInstance().removeListener(localeListener);

            disconnect();

            stopTimers();
        }
    }

    /**
     * Drops the waiting request without showing an error.
     */
    public void clearPending() {
        if (enabled && started) {
            pending.clear();
        }
    }

    /**
     * Ignored in test builds.
     */
    public void addProductListener(ProductListener callback) {
        if (enabled) {
            productCallbacks.addListener(new ProductEventMessage(callback));
        }
    }

    /**
     * Single slot for the purchase request that is waiting for a purchase query.
     */
    static class PendingRequestHolder {
        ActivityTarget request;

        private PendingRequestHolder() {
        }

        void clear() {
            request = null;
        }

        void set(ActivityTarget request) {
            this.request = request;
        }
    }

    /**
     * A request paired with its cached purchase info; product is null when no details are cached
     * yet.
     */
    static class PendingPurchase {
        final ActivityTarget request;
        final ProductState.PurchaseInfo product;

        private PendingPurchase(ActivityTarget request, ProductState.PurchaseInfo product) {
            this.request = request;
            this.product = product;
        }

        /**
         * Prefers the request currently waiting and falls back to initialPurchase's request;
         * either one is re-evaluated against the updated PlanManager.
         */
        static PendingPurchase resolve(PlanManager planManager, PendingRequestHolder pending, PendingPurchase initialPurchase) {
            ActivityTarget target = pending.request;
            if (target != null) {
                return create(planManager, target);
            } else {
                return initialPurchase != null ? create(planManager, initialPurchase.request) : null;
            }
        }


        /**
         * Returns null either after showing a dialog or silently when the product is already
         * active, and a frozen state fails every request. isLowProductId products are refused
         * while the web feature is on. Other products need the web feature and a logged-in
         * account, plus a supported, listed status; when PurchaseOption.create returns an option,
         * its state must not point to another account, another package, another store, an unknown
         * token, or a history token without an active option.
         */
        static PendingPurchase create(PlanManager planManager, ActivityTarget target) {
            if (target == null) {
                return null;
            }
            if (!planManager.isUnfrozen()) {
                PurchaseDialogs.showSubscribeErrorFor(target);
                return null;
            }
            String productId = target.label;
            Activity activity = target.activity;
            if (SubscriptionProduct.isLowProductId(productId)) {
                if (FeatureFlags.isWebFeatureEnabled()) {
                    PurchaseDialogs.showSubscribeErrorFor(target);
                    return null;
                }
                if (planManager.getStatus(productId).isActive()) {
                    return null;
                }
            } else {
                if (FeatureFlags.isWebFeatureEnabled() && VpnManager.getInstance().isLoggedIn()) {
                    ProductState.SubscriptionStatus status = planManager.getStatus(productId);
                    if (status.isUnsupported() || status.isNotInList()) {
                        PurchaseDialogs.showSubscribeErrorFor(target);
                        return null;
                    }
                    if (status.isActive()) {
                        return null;
                    }

                    PlanUtils.PurchaseOption option = PlanUtils.PurchaseOption.create();
                    if (option != null) {
                        PlanUtils.GooglePlayState state = option.getGooglePlayState();
                        if (state.isAnotherToken()) {
                            PurchaseDialogs.showAccountDialog(activity, option.getIcon());
                            return null;
                        }
                        if (state.isAnotherPackage()) {
                            PurchaseDialogs.showStoreDialog(activity, option.getPackageName());
                            return null;
                        }
                        // The '&&' binds tighter than '||': a token in history only blocks when the
                        // option is not active, while another store or an unknown token always
                        // blocks.
                        if (state.isNonGp() || state.isTokenUnknown() || state.isTokenInHistory() && !option.isActive()) {
                            PurchaseDialogs.showFeatureDialog(activity, option.getUrl(), option.getMode(), false);
                            return null;
                        }
                    }
                } else {
                    PurchaseDialogs.showSubscribeErrorFor(target);
                    return null;
                }
            }
            // product comes from the cached record's getPurchase(true), and is null when there is
            // no record.
            ProductState.CachedPurchase record = planManager.getRecord(productId);
            ProductState.PurchaseInfo purchase = record != null ? record.getPurchase(true) : null;
            return new PendingPurchase(target, purchase);
        }
    }

    /**
     * Store behind a saved plan; it selects the key parser that PlanState.parse uses.
     */
    public enum StoreType {
        GPBilling,
        Other;

        /**
         * Picks the parser matching the store written next to the key in a serialized PlanState.
         */
        private PaymentProduct parseProduct(String key) {
            switch (this) {
                case GPBilling:
                    return GooglePlayProduct.parse(key);
                case Other:
                    return OtherProduct.parse(key);
                default:
                    return null;
            }
        }

        public boolean isGooglePlay() {
            return this == GPBilling;
        }
    }

    public enum PurchaseMode {
        Direct,
        Prefetch;

        public boolean isPrefetch() {
            return this == Prefetch;
        }
    }

    /**
     * Common view of a stored product: PlanState serializes getStore and getKey, and compares
     * sources through matches.
     */
    public interface PaymentProduct {
        String getKey();
        StoreType getStore();
        PurchaseMode getMode();
        boolean matches(PaymentProduct source);
        String getUrl();
    }

    /**
     * Product from a store other than Play, identified by its sku and a purchase mode; getUrl
     * returns the sku itself.
     */
    static class OtherProduct implements PaymentProduct {
        private final String sku;
        private final PurchaseMode mode;

        OtherProduct(String sku, PurchaseMode mode) {
            // A blank sku is stored as null.
            this.sku = StringUtils.nullIfBlank(sku);
            this.mode = mode;
        }

        /**
         * Version 1 keys have two parts and imply Direct. Version 2 keys have three, and an
         * unknown mode rejects the key. getKey always writes version 2, so a version 1 key is
         * upgraded when it is saved again.
         */
        private static OtherProduct parse(String key) {
            List<String> list = StringUtils.split(key);
            if (StringUtils.isVersion1(list) && list.size() == 2) {
                return new OtherProduct(list.get(1), PurchaseMode.Direct);
            } else if (StringUtils.isVersion2(list) && list.size() == 3) {
                String sku = list.get(1);
                PurchaseMode mode = (PurchaseMode) StringUtils.parseEnum(list.get(2), PurchaseMode.class);
                return mode != null ?
                    new OtherProduct(sku, mode) :
                    null;
            }
            return null;
        }

        @Override
        public String getKey() {
            return StringUtils.serialize(2, sku, StringUtils.toStringOrNull(mode));
        }

        @Override
        public StoreType getStore() {
            return StoreType.Other;
        }

        @Override
        public PurchaseMode getMode() {
            return mode;
        }

        @Override
        public boolean matches(PaymentProduct source) {
            if (source == this) {
                return true;
            }
            return source instanceof OtherProduct &&
                StringUtils.equals(sku, ((OtherProduct) source).sku) &&
                mode == ((OtherProduct) source).mode;
        }

        @Override
        public String getUrl() {
            return sku;
        }
    }

    /**
     * Play subscription identified by sku, plan id and package; url, built once, points to the
     * store's subscription page for that sku and package.
     */
    static class GooglePlayProduct implements PaymentProduct {
        private final String sku;
        private final String planId;
        private final String packageName;
        private final String url;

        GooglePlayProduct(String sku, String planId, String packageName) {
            this.sku = sku;
            this.planId = planId;
            this.packageName = packageName;
            this.url = "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + packageName;
        }

        public static GooglePlayProduct asGooglePlay(PaymentsManager.PaymentProduct source) {
            return source instanceof GooglePlayProduct ? (GooglePlayProduct) source : null;
        }

        /**
         * Checks in order: the url containing either of two fixed package names; the value of a
         * package= parameter up to the next '&' or the end; sku markers matched against the app
         * edition; finally the default package. Example: "x?package=a.b&c=1" gives start 10, end
         * 13 and "a.b"; an empty value falls through, and a parameter at index 0 is not accepted.
         */
        static String resolvePackageName(String sku, String url) {
            if (url != null) {
                if (url.contains("com.opera.max.global")) {
                    return "com.opera.max.global";
                }
                if (url.contains("com.opera.max.oem")) {
                    return "com.opera.max.oem";
                }
                String packageKey = "package=";
                int packageIndex = url.indexOf(packageKey);
                if (packageIndex > 0) {
                    int startIndex = packageIndex + packageKey.length();
                    int endIndex = url.indexOf('&', startIndex);
                    if (endIndex < startIndex) {
                        endIndex = url.length();
                    }
                    if (endIndex > startIndex) {
                        String name = StringUtils.nullIfBlank(url.substring(startIndex, endIndex));
                        if (name != null) {
                            return name;
                        }
                    }
                }
            }
            if (FeatureFlags.getEdition().isOem() && sku.contains(".oem.")) {
                return "com.opera.max.oem";
            }
            if (FeatureFlags.getEdition().isGlobal() && sku.contains(".global.")) {
                return "com.opera.max.global";
            }
            return Clock.getDefaultPackageName();
        }

        /**
         * Version 1 keys carry no package, so it is derived from the sku; version 2 keys carry it.
         * Any blank part rejects the key.
         */
        private static GooglePlayProduct parse(String key) {
            List<String> list = StringUtils.split(key);
            if (StringUtils.isVersion1(list) && list.size() == 3) {
                String sku = StringUtils.nullIfBlank(list.get(1));
                String planId = StringUtils.nullIfBlank(list.get(2));
                if (sku != null && planId != null) {
                    String packageName = resolvePackageName(sku, null);
                    return new GooglePlayProduct(sku, planId, packageName);
                }
            } else if (StringUtils.isVersion2(list) && list.size() == 4) {
                String sku = StringUtils.nullIfBlank(list.get(1));
                String planId = StringUtils.nullIfBlank(list.get(2));
                String packageName = StringUtils.nullIfBlank(list.get(3));
                if (sku != null && planId != null && packageName != null) {
                    return new GooglePlayProduct(sku, planId, packageName);
                }
            }
            return null;
        }

        @Override
        public String getKey() {
            // Always written as version 2, so the package is kept.
            return StringUtils.serialize(2, sku, planId, packageName);
        }

        @Override
        public StoreType getStore() {
            return StoreType.GPBilling;
        }

        @Override
        public PurchaseMode getMode() {
            return PurchaseMode.Direct;
        }

        /**
         * Matches by value on sku, planId and package.
         */
        @Override
        public boolean matches(PaymentProduct source) {
            if (source == this) {
                return true;
            }
            if (source instanceof GooglePlayProduct) {
                GooglePlayProduct other = (GooglePlayProduct) source;
                return matchesProduct(other.sku, other.planId, other.packageName);
            }
            return false;
        }

        @Override
        public String getUrl() {
            return url;
        }

        String getPackageName() {
            return packageName;
        }

        public String getPlanId() {
            return planId;
        }

        public String getSku() {
            return sku;
        }

        boolean isPackageDefault() {
            return StringUtils.equals(packageName, Clock.getDefaultPackageName());
        }

        boolean matchesProduct(String sku, String planId, String packageName) {
            return StringUtils.equals(this.sku, sku)
                && StringUtils.equals(this.planId, planId)
                && StringUtils.equals(this.packageName, packageName);
        }
    }

    /**
     * Promotional price data, a positive timestamp and a token, stored inside a version 2
     * PlanState.
     */
    static class PromoOffer implements StringUtils.Serializer {
        private final long timestamp;
        private final String token;

        private PromoOffer(long timestamp, String token) {
            this.timestamp = timestamp;
            this.token = token;
        }

        /**
         * A missing value, or a timestamp of zero or less, gives null.
         */
        static PromoOffer create(Long timestamp, String token) {
            return timestamp != null && token != null && timestamp > 0 ?
                new PromoOffer(timestamp, token) : null;
        }

        /**
         * Accepts only version 1 with three parts; otherwise it returns null and the PlanState
         * keeps no promo.
         */
        private static PromoOffer parse(String value) {
            List<String> list = StringUtils.split(value);
            if (StringUtils.isVersion1(list)) {
                return list.size() == 3 ?
                    create(
                        TextUtil.parseLongOrNull(list.get(1)),
                        StringUtils.nullIfBlank(list.get(2))
                    )
                    : null;
            }
            return null;
        }

        @Override
        public String serialize() {
            return StringUtils.serialize(1,
                timestamp,
                token
            );
        }
    }

    /**
     * Immutable saved plan; the with methods return this when nothing changes and a new copy
     * otherwise.
     */
    static class PlanState {
        private final SeldeVo product;
        private final String planId;
        private final String code;
        private final ProductState.SubscriptionPeriod billingPeriod;
        private final boolean autoRenew;
        private final boolean active;
        private final PaymentProduct source;
        private final PromoOffer promo;

        PlanState(SeldeVo product,
                  String planId,
                  String code,
                  ProductState.SubscriptionPeriod billingPeriod,
                  boolean autoRenew,
                  boolean active,
                  PaymentProduct source,
                  PromoOffer promo
        ) {
            this.product = product;
            this.planId = planId;
            this.code = code;
            this.billingPeriod = billingPeriod;
            this.autoRenew = autoRenew;
            this.active = active;
            this.source = source;
            this.promo = promo;
        }

        /**
         * Checks the product's androidScope flag, not the stored active field.
         */
        static boolean isPlanActive(PlanState plan) {
            return plan != null && plan.product.androidScope;
        }

        /**
         * Uses the stored active flag; null counts as not entitled.
         */
        static boolean isEntitled(PlanState plan) {
            return plan != null && plan.isActive();
        }

        /**
         * A plan that is still held but no longer active, such as one on account hold.
         */
        static boolean isOnHold(PlanState plan) {
            return plan != null && !plan.isActive();
        }

        /**
         * Two nulls count as the same, and a single null differs. strict also requires matching
         * products, while non-strict ignores the product.
         */
        static boolean isSamePlan(PlanState left, PlanState right, boolean strict) {
            return left == right ||
                left != null && right != null && left.equalsPlan(right, strict);
        }

        /**
         * Source comparison goes through PaymentProduct.matches, which is false for sources from
         * different stores.
         */
        private boolean equalsPlan(PlanState other, boolean strict) {
            return this == other ||
                (!strict || product.equalsPlan(other.product))
                    && StringUtils.equals(planId, other.planId)
                    && StringUtils.equals(code, other.code)
                    && billingPeriod == other.billingPeriod
                    && autoRenew == other.autoRenew
                    && active == other.active
                    && source.matches(other.source);
        }

        /**
         * Version 1 records hold seven parts: the product is always the "deluxe+" plan, part 1
         * becomes the code, planId is fixed to "deluxe+", and there is no promo. Version 2 records
         * hold nine parts, with planId, code and a trailing promo. A missing plan, a blank id or
         * code, an unknown period or store, or an unparseable source key rejects the record.
         */
        static PlanState parse(VpnPlans plans, String value) {
            List<String> list = StringUtils.split(value);
            if (StringUtils.isVersion1(list) && list.size() == 7) {
                SeldeVo product = plans.getPlan("deluxe+");
                if (product == null) {
                    return null;
                }
                String planId = StringUtils.nullIfBlank(list.get(1));
                if (planId == null) {
                    return null;
                }
                ProductState.SubscriptionPeriod billingPeriod = (ProductState.SubscriptionPeriod) StringUtils.parseEnum(list.get(2), ProductState.SubscriptionPeriod.class);
                if (billingPeriod == null) {
                    return null;
                }

                boolean autoRenew = StringUtils.parseBoolean(list.get(3));
                boolean active = StringUtils.parseBoolean(list.get(4));
                StoreType storeType = (StoreType) StringUtils.parseEnum(list.get(5), StoreType.class);
                if (storeType == null) {
                    return null;
                }
                PaymentProduct source = storeType.parseProduct(list.get(6));
                if (source == null) {
                    return null;
                }

                return new PlanState(product, "deluxe+", planId, billingPeriod, autoRenew, active, source, null);
            }
            if (StringUtils.isVersion2(list) && list.size() == 9) {
                String planId = StringUtils.nullIfBlank(list.get(1));
                if (planId == null) {
                    return null;
                }
                SeldeVo product = plans.getPlan(planId);
                if (product == null) {
                    return null;
                }
                String code = StringUtils.nullIfBlank(list.get(2));
                if (code == null) {
                    return null;
                }
                ProductState.SubscriptionPeriod billingPeriod = (ProductState.SubscriptionPeriod) StringUtils.parseEnum(list.get(3), ProductState.SubscriptionPeriod.class);
                if (billingPeriod == null) {
                    return null;
                }

                boolean autoRenew = StringUtils.parseBoolean(list.get(4));
                boolean active = StringUtils.parseBoolean(list.get(5));
                StoreType storeType = (StoreType) StringUtils.parseEnum(list.get(6), StoreType.class);
                if (storeType == null) {
                    return null;
                }
                PaymentProduct source = storeType.parseProduct(list.get(7));
                if (source == null) {
                    return null;
                }
                // Null when the promo part is empty or malformed; the record is kept without a
                // promo.
                PromoOffer promo = PromoOffer.parse(list.get(8));

                return new PlanState(product, planId, code, billingPeriod, autoRenew, active, source, promo);
            }

            return null;
        }

        ProductState.SubscriptionPeriod getBillingPeriod() {
            return billingPeriod;
        }

        /**
         * Only a Play source in the default package yields a sku; other stores and packages give
         * null.
         */
        String getSku() {
            GooglePlayProduct googlePlayProduct = PaymentsManager.GooglePlayProduct.asGooglePlay(source);
            return googlePlayProduct != null && googlePlayProduct.isPackageDefault() ? googlePlayProduct.getSku() : null;
        }

        public String getPlanId() {
            return planId;
        }

        /**
         * A promo replaces the stored code with SubscriptionProduct.formatPrice of its timestamp
         * and token.
         */
        String getCode() {
            if (promo != null) {
                return SubscriptionProduct.formatPrice(promo.timestamp, promo.token);
            }
            return code;
        }

        PaymentProduct getSource() {
            return source;
        }

        SeldeVo getProduct() {
            return product;
        }

        boolean matchesSource(String sku, String planId, String packageName) {
            return source instanceof GooglePlayProduct && ((GooglePlayProduct) source).matchesProduct(sku, planId, packageName);
        }

        /**
         * True when planId is this plan's Play sku or one of the product's subscriptions.
         */
        boolean isPlanFor(String planId) {
            return StringUtils.equals(planId, getSku()) || product.hasSubscription(planId);
        }

        boolean isAutoRenew() {
            return autoRenew;
        }

        /**
         * True when a default-package Play sku exists but the product doesn't list it.
         */
        boolean hasSku() {
            String sku = getSku();
            return sku != null && !product.hasSubscription(sku);
        }

        boolean isActive() {
            return active;
        }

        PlanState withAutoRenew(boolean autoRenew) {
            return this.autoRenew == autoRenew ? this :
                new PlanState(product, planId, code, billingPeriod, autoRenew, active, source, promo);
        }

        PlanState withActive(boolean active) {
            return this.active == active ? this :
                new PlanState(product, planId, code, billingPeriod, autoRenew, active, source, promo);
        }

        /**
         * Swaps the product only when the new one has the same planId and is a different instance.
         */
        PlanState withProduct(SeldeVo otherProduct) {
            return product == otherProduct || !StringUtils.equals(product.planId, otherProduct.planId) ?
                this :
                new PlanState(otherProduct, planId, code, billingPeriod, autoRenew, active, source, promo);
        }

        /**
         * Writes the version 2 layout that parse reads: eight values after the version marker,
         * with promo null when absent.
         */
        String serialize() {
            return StringUtils.serialize(2,
                planId,
                code,
                StringUtils.toStringOrNull(billingPeriod),
                StringUtils.booleanToString(autoRenew),
                StringUtils.booleanToString(active),
                StringUtils.toStringOrNull(source.getStore()),
                source.getKey(),
                promo != null ? promo.serialize() : null
            );
        }
    }
}
