/*
 * Builds the alert dialogs, toasts and page launches used to buy, resume or repair a VPN plan or a
 * service plan, and logs purchase events. Most dialog entry points first pick a StateProvider and
 * a PaymentProduct for the plan kind, then choose icon, text and buttons from the product's store
 * and URL. When a button opens a Google Play page, a PurchaseWatcher may start: it re-reads its
 * StateProvider on every plan change from PaymentsManager and asks for a refresh every three
 * seconds, until the target state appears or 90 seconds pass. Button actions that do something are
 * private static methods that receive the dialog and button index from the click listener.
 */
package app.seldevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Clock;
import com.opera.max.util.TimerFactory;
import com.opera.max.web.BuildFlags;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.global.R.color;
import com.opera.max.global.R.dimen;
import com.opera.max.global.R.drawable;
import com.opera.max.global.R.string;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.UrlLauncher;
import app.seldevo.PaymentsManager.GooglePlayProduct;
import app.seldevo.PaymentsManager.PaymentProduct;
import app.seldevo.PaymentsManager.PlanListener;
import app.seldevo.PaymentsManager.PlanState;
import app.seldevo.PaymentsManager.PlanType;
import app.seldevo.PaymentsManager.PurchaseMode;

import java.util.List;

public abstract class PurchaseDialogs {
    public static final int alertThemeRes = drawable.ic_vpn_plan;
    public static final int dialogIconRes = string.vpn_plan_title;

    /**
     * Removes every occurrence of "production.", not only a leading one, so
     * "production.vpn_monthly" becomes "vpn_monthly"; a null id throws.
     */
    public static String stripProductionPrefix(String productId) {
        return productId.replace("production.", "");
    }

    public interface WatcherListener {
        void onWatcherStarted(PurchaseWatcher watcher);

        void onWatcherStopped(PurchaseWatcher watcher);
    }

    /**
     * Sends one VPN_PURCHASE event tagged with what; a non-empty specifier adds a MODE value
     * joined by a colon, so ("subscribe_error", "vpn_monthly") gives MODE
     * "subscribe_error:vpn_monthly", while an empty one sends the tag alone.
     */
    public static void logPurchaseEvent(String what, String specifier) {
        Analytics.EventBuilder eventBuilder = Analytics.event(AnalyticsEvent.VPN_PURCHASE).put(AnalyticsParam.TAG, what);
        if (!StringUtils.isEmpty(specifier)) {
            eventBuilder.put(AnalyticsParam.MODE, what + ":" + specifier);
        }
        eventBuilder.send();
    }

    /**
     * Shows a purchase dialog only when premium is enabled, a StateProvider exists for the plan
     * and it reports Active; otherwise it returns with no UI. With a product URL, the positive
     * button opens it, applies the tier and for Google Play may start a watcher; failureRunnable
     * belongs to the negative button.
     */
    public static void showPurchaseRequiredDialog(Context context, PlanType plan, PlanManager.PlanTier tier, WatcherListener watcherListener, String retryLabel, final Runnable failureRunnable) {
        String purchaseLink;
        Drawable prototype;
        PaymentProduct activeProduct;
        if (BuildFlags.isPremiumDisabled()) {
            return;
        }
        StateProvider stateProvider = StateSources.sourceFor(plan);
        if (stateProvider == null) {
            return;
        }
        // getState may return null (see StateSources); null ends here just as Canceled does.
        if (stateProvider.getState() != SubscriptionState.Active) {
            return;
        }
        // VPN plans use the manage-subscription product, other plans the token details product;
        // either may be null, which leaves no purchase link.
        if (plan.isVpn()) {
            activeProduct = PlanUtils.getManageSubscriptionProduct();
        } else {
            activeProduct = PlanUtils.getPlanTokenDetails();
        }
        if (activeProduct != null) {
            purchaseLink = activeProduct.getUrl();
        } else {
            purchaseLink = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        int tintColor = color.white;
        // VPN plans try the subscription item's icon first; when it is missing, or for other
        // plans, a drawable from plan.getNameRes() tinted white at the large notification icon
        // size is used.
        if (plan.isVpn()) {
            PlanUtils.PlanItem planItem = PlanUtils.createSubscriptionItem(context);
            if (planItem != null) {
                prototype = planItem.getIcon(context, tintColor);
            } else {
                prototype = null;
            }
        } else {
            prototype = null;
        }
        if (prototype == null) {
            prototype = DrawableHelper.getTintedDrawable(context, plan.getNameRes(), dimen.notification_large_icon_size, tintColor);
        }
        builder.setIcon(prototype);
        builder.setTitle(context.getString(string.vpn_subscription_inactive_dialog_title_f, context.getString(plan.getIconRes())));
        // A Google Play product with a link gets store instructions, worded for a subscription or
        // a token balance by plan kind; anything else gets the generic text naming the tier's
        // description and the plan.
        if (activeProduct != null && activeProduct.getStore().isGooglePlay() && purchaseLink != null) {
            builder.setMessage(plan.isVpn() ? string.vpn_subscription_inactive_instructions_opera_subscription : string.vpn_subscription_inactive_instructions_token_balance);
        } else {
            builder.setMessage(context.getString(string.vpn_subscription_product_required_message_f, context.getString(planDescriptionRes(tier)), context.getString(plan.getIconRes())));
        }
        // An empty retry label counts as absent.
        String retryLabelText = StringUtils.nullIfEmpty(retryLabel);
        // With a link the dialog always has two buttons: a negative one labelled with the retry
        // label, or Cancel by default, and a positive one that opens the link through
        // applyPurchaseAndClose.
        if (purchaseLink != null) {
            final String retryUrl = purchaseLink;
            final WatcherListener finalWatcherListener = watcherListener;
            final PlanManager.PlanTier finalTier = tier;
            final StateProvider finalStateProvider = stateProvider;
            final PaymentProduct finalActivePurchase = activeProduct;
            // activeProduct is non-null here because purchaseLink is only set from it; this flag
            // picks the button label and decides whether confirming can start a watcher.
            final boolean isGooglePlay = activeProduct.getStore().isGooglePlay();
            if (retryLabelText == null) {
                retryLabelText = context.getString(string.button_cancel);
            }
            builder.setNegativeButton(retryLabelText, (dialog, which) -> runIfNotNull(failureRunnable, dialog, which));
            builder.setPositiveButton(isGooglePlay ? string.button_open_google_play : string.button_open, (dialog, which) ->
                    applyPurchaseAndClose(context, retryUrl, finalActivePurchase, finalStateProvider, finalTier, finalWatcherListener, isGooglePlay, dialog, which));
        } else {
            // Without a link the negative button appears only when both a non-empty label and a
            // runnable were given, so runRunnable never gets null; OK only closes the dialog.
            if (retryLabelText != null && failureRunnable != null) {
                builder.setNegativeButton(retryLabelText, (dialog, which) -> runRunnable(failureRunnable, dialog, which));
            }
            builder.setPositiveButton(string.button_ok, (dialog, which) -> {
            });
        }
        builder.show();
    }

    /**
     * Shows a dialog about a companion package, choosing a default package by edition when the
     * name is empty. For the OEM package, an installed app gets an Open button that launches it,
     * otherwise only a message, with separate text for tablets. For any other package, Open
     * launches the app when installed, else the button opens its store page.
     */
    public static void showStoreDialog(Context context, String packageName) {
        boolean isOemBuild;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        if (StringUtils.isEmpty(packageName)) {
            if (FeatureFlags.getEdition().isGlobal()) {
                packageName = "com.opera.max.global";
            } else {
                packageName = "com.opera.max.oem";
            }
        }
        final String targetPackage = packageName;
        // The OEM case is found by comparing with the OEM default name, so passing that name
        // explicitly behaves like passing nothing in the OEM edition.
        isOemBuild = StringUtils.equals(targetPackage, "com.opera.max.oem");
        if (isOemBuild) {
            if (Clock.isInstalled(targetPackage)) {
                builder.setMessage(string.vpn_tp_app_store_body);
                builder.setPositiveButton(string.button_open, (dialog, which) -> openStoreAppLink(context, targetPackage, dialog, which));
                builder.setNegativeButton(string.button_cancel, (dialog, which) -> {
                });
            } else {
                int messageRes;
                if (UiUtils.isTablet(context.getResources())) {
                    messageRes = string.zz_vpn_tp_app_store_dismiss_body_oem_tablet_legacy;
                } else {
                    messageRes = string.zz_vpn_tp_app_store_dismiss_body_oem_legacy;
                }
                builder.setMessage(messageRes);
                builder.setPositiveButton(string.button_ok, (dialog, which) -> {
                });
            }
        } else {
            builder.setMessage(string.vpn_tp_app_store_body);
            if (Clock.isInstalled(targetPackage)) {
                builder.setPositiveButton(string.button_open, (dialog, which) -> openStoreAppLink(context, targetPackage, dialog, which));
            } else {
                builder.setPositiveButton(string.button_open_google_play, (dialog, which) -> onStorePackageClick(context, targetPackage, dialog, which));
            }
            builder.setNegativeButton(string.button_cancel, (dialog, which) -> {
            });
        }
        builder.show();
    }

    /**
     * Appends the package name as the package query parameter of the Play Store address and opens
     * it.
     */
    private static void openStorePackage(final Context context, String packageName) {
        UrlLauncher.openUrl(context, "https://play.google.com/store?package=" + packageName, 0, false);
    }

    /**
     * Same as showActivationDialog, with isFallback passed as fallback.
     */
    public static void showFeatureDialog(Context context, String purchaseLink, PurchaseMode purchaseMode, boolean isFallback) {
        showActivationDialog(context, purchaseLink, purchaseMode, isFallback);
    }

    /**
     * With fallback set and a non-empty URL the manage URL opens at once and no dialog is shown.
     * Otherwise the evaluation message appears, with an Open button that loads the URL only when
     * the URL is non-empty, and a single OK when it is empty.
     */
    public static void showActivationDialog(Context context, String manageUrl, PurchaseMode purchaseMode, boolean fallback) {
        if (fallback && !StringUtils.isEmpty(manageUrl)) {
            ManageUrlOpener.openManageUrl(context, manageUrl, purchaseMode);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setMessage(string.vpn_plan_tp_purchase_evaluation);
        if (!StringUtils.isEmpty(manageUrl)) {
            builder.setPositiveButton(string.button_open, (dialog, which) -> onConfirmRetry(context, manageUrl, purchaseMode, dialog, which));
            builder.setNegativeButton(string.button_cancel, (dialog, which) -> {
            });
        } else {
            builder.setPositiveButton(string.button_ok, (dialog, which) -> {
            });
        }
        builder.show();
    }

    /**
     * The icon is optional; Open Google Play leads to the store's subscriptions page.
     */
    public static void showAccountDialog(Context context, Drawable icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        if (icon != null) {
            builder.setIcon(icon);
        }
        builder.setTitle(string.vpn_subscribe_account_required_title);
        builder.setMessage(string.vpn_subscribe_account_required_message);
        builder.setPositiveButton(string.button_open_google_play, (dialog, which) -> onManageSubscriptionsClick(context, dialog, which));
        builder.setNegativeButton(string.button_cancel, (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Reopens the purchase page for a plan whose StateProvider reports Canceled. VPN plans need a
     * current PlanState and read state from its product; other plans read the service state. A
     * product without a URL yields an unavailable dialog; otherwise the URL opens and, for Google
     * Play, a watcher may wait for Active.
     */
    public static void resumePurchase(final Context context, PlanType plan, final WatcherListener watcherListener) {
        int tintColor;
        int iconWidth;
        StateProvider stateProvider;
        PaymentProduct purchaseDetails;
        app.seldevo.PlanManager operaPlanManager;
        PlanState planState;
        SeldeVo seldeVo;
        Drawable icon;
        Drawable prototype;
        if (BuildFlags.isPremiumDisabled()) {
            return;
        }
        iconWidth = dimen.notification_large_icon_size;
        tintColor = color.white;
        if (plan.isVpn()) {
            operaPlanManager = app.seldevo.PlanManager.instance();
            planState = operaPlanManager.getPlan();
            if (planState == null) {
                return;
            }
            seldeVo = planState.getProduct();
            stateProvider = StateSources.createPurchaseStateSource(seldeVo);
            icon = seldeVo.getIconDrawable();
            // The product's own icon when it has one, else the premium-plus icon tinted white.
            if (icon != null) {
                prototype = icon;
            } else {
                prototype = PlanUtils.getPremiumPlusIcon(context, iconWidth, tintColor);
            }
            purchaseDetails = PlanUtils.getManageSubscriptionProduct();
        } else {
            stateProvider = StateSources.createServiceStateSource();
            prototype = DrawableHelper.getTintedDrawable(context, plan.getNameRes(), iconWidth, tintColor);
            purchaseDetails = PlanUtils.getPlanTokenDetails();
        }
        // A null state, for example from an unpaid service plan, also stops here.
        if (stateProvider.getState() != SubscriptionState.Canceled) {
            return;
        }
        final boolean googlePlay;
        String purchaseUrl;
        Toast toast;
        if (purchaseDetails != null) {
            purchaseUrl = purchaseDetails.getUrl();
        } else {
            purchaseUrl = null;
        }
        // A missing product and a product without URL both lead to the same unavailable dialog.
        if (purchaseUrl == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
            if (prototype != null) {
                builder.setIcon(prototype);
            }
            builder.setTitle(string.vpn_subscription_purchase_unavailable_title);
            builder.setMessage(string.zz_no_subscription_message_generic);
            builder.setPositiveButton(string.button_ok, (dialog, which) -> {
            });
            builder.show();
            return;
        }
        googlePlay = purchaseDetails.getStore().isGooglePlay();
        ManageUrlOpener.openManageUrl(context, purchaseUrl, purchaseDetails.getMode());
        // The state is read again after the page opens; the watcher toward Active starts only with
        // a listener. It is not stored here: its constructor hands it to the listener through
        // onWatcherStarted.
        if (googlePlay && stateProvider.getState() == SubscriptionState.Canceled) {
            if (watcherListener != null) {
                new PurchaseWatcher(stateProvider, watcherListener, SubscriptionState.Active);
            }
            toast = Toast.makeText(ActivityUtils.createThemedContext(context), string.vpn_subscription_purchase_sent_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void openPlayStore(Context context) {
        if (context != null) {
            UrlLauncher.openUrl(context, "https://play.google.com/store", 0, false);
        }
    }

    /**
     * Does nothing for a null target; otherwise the target's activity serves as context and its
     * label as the product id.
     */
    public static void showSubscribeErrorFor(ActivityTarget target) {
        if (target != null) {
            showSubscribeErrorDialog(target.activity, target.label);
        }
    }

    /**
     * Logs the error with "production." removed from the id, then shows a fixed retry message
     * under a title and icon found for the product, if any.
     */
    public static void showSubscribeErrorDialog(Context context, String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        logPurchaseEvent("subscribe_error", stripProductionPrefix(productId));
        int iconWidth = dimen.notification_large_icon_size;
        int tintColor = color.accent_green;
        Drawable icon = null;
        String title = null;
        // Low product ids get the Premium tier drawable tinted green and a generic title. Other
        // ids search the visible plans in order and take the first that has this subscription,
        // then fall back to the current PlanState if it is for this id.
        if (SubscriptionProduct.isLowProductId(productId)) {
            icon = DrawableHelper.getTintedDrawable(context, planLabelRes(PlanManager.PlanTier.Premium), iconWidth, tintColor);
            title = context.getString(string.zz_something_went_wrong_title);
        } else {
            for (SeldeVo plan : (List<SeldeVo>) app.seldevo.PlanManager.instance().getVisiblePlans()) {
                if (plan.hasSubscription(productId)) {
                    icon = plan.getIconDrawable();
                    title = plan.title;
                    break;
                }
            }
            if (title == null) {
                PlanState planState = app.seldevo.PlanManager.instance().getPlan();
                if (planState != null && planState.isPlanFor(productId)) {
                    icon = planState.getProduct().getIconDrawable();
                    title = planState.getProduct().title;
                }
            }
            // The premium-plus icon is used only when a title was found but its plan had no icon.
            if (!StringUtils.isEmpty(title) && icon == null) {
                icon = PlanUtils.getPremiumPlusIcon(context, iconWidth, tintColor);
            }
        }
        // An icon is shown only together with a non-empty title; with no title the dialog has just
        // the message and OK.
        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
            if (icon != null) {
                builder.setIcon(icon);
            }
        }
        builder.setMessage(string.vpn_plan_tp_subscribe_error_thanks_try_again);
        builder.setPositiveButton(string.button_ok, (dialog, which) -> {
        });
        builder.show();
    }

    public static void openSubscriptionsPage(Context context) {
        if (context != null) {
            UrlLauncher.openUrl(context, "https://play.google.com/store/account/subscriptions", 0, false);
        }
    }

    /**
     * Does nothing with premium disabled; Open Google Play loads the product's URL and confirms
     * with a toast.
     */
    public static void showRenewDialog(final Context context, final GooglePlayProduct product) {
        if (BuildFlags.isPremiumDisabled()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setIcon(PlanUtils.getPremiumPlusIcon(context, dimen.notification_large_icon_size, color.white));
        builder.setTitle(string.vpn_google_play_purchase_unavailable_title);
        builder.setMessage(string.vpn_google_play_purchase_unavailable_message);
        builder.setNegativeButton(string.button_cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(string.button_open_google_play, (dialog, which) -> onOpenPurchaseClick(context, product, dialog, which));
        builder.show();
    }

    /**
     * Basic, Freemium and Premium have their own drawables; any other tier gets the none drawable.
     * A null tier throws when the switch reads it.
     */
    public static int planLabelRes(PlanManager.PlanTier tier) {
        switch (tier) {
            case Basic:
                return drawable.ic_plan_basic;
            case Freemium:
                return drawable.ic_plan_freemium;
            case Premium:
                return drawable.ic_plan_premium;
            default:
                return drawable.ic_plan_none;
        }
    }

    /**
     * Tiers that report isNone get the none drawable directly; all others go through planLabelRes.
     */
    static int planColorRes(final PlanManager.PlanTier tier) {
        return tier.isNone() ? drawable.ic_plan_none : planLabelRes(tier);
    }

    /**
     * Gives the tier text used in the product-required message; unlisted tiers get the default
     * text.
     */
    public static int planDescriptionRes(PlanManager.PlanTier tier) {
        switch (tier) {
            case Basic:
                return string.vpn_subscription_plan_description_basic;
            case Freemium:
                return string.vpn_subscription_plan_description_freemium;
            case Premium:
                return string.vpn_subscription_plan_description_premium;
            default:
                return string.vpn_subscription_plan_description_default;
        }
    }

    /**
     * Source of the current subscription state; the StateSources implementations return null when
     * neither Active nor Canceled applies.
     */
    interface StateProvider {
        SubscriptionState getState();
    }

    /**
     * Watches a StateProvider until it reports targetState or 90 seconds of elapsed time pass. The
     * private constructor starts it at once; the listener gets onWatcherStarted and, only when the
     * target state is seen, onWatcherStopped. Ending by timeout or by an outside stopWatching call
     * sends no stop callback.
     */
    public static class PurchaseWatcher {
        /**
         * Keeps start and stop to one run each per watching period; checkCompletion ignores calls
         * while this is false.
         */
        private boolean started;
        /**
         * Elapsed-realtime milliseconds at start; the 90 second limit is measured from here and it
         * is reset to 0 on stop.
         */
        private long startTime;
        private final StateProvider stateSource;
        private final WatcherListener listener;
        private final SubscriptionState targetState;
        /**
         * Registered with PaymentsManager while watching, so every plan change calls
         * checkCompletion.
         */
        private final PlanListener ticker = new PollTickAdapter(this);
        private final TimerFactory.TimerHolder uptimeTimer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
        /**
         * Runs every 3 seconds: with a start at 10000 ms, ticks fall near 13000, 16000 and so on,
         * and the first tick at or after 100000 stops. Other ticks only request a refresh and
         * reschedule; the state comparison happens through ticker.
         */
        private final TimerFactory.TimerCallback pollTask = new TimerFactory.TimerCallback() {
            @Override
            public void onTimeout() {
                // Stop polling 90 seconds after watching started.
                if (currentUptime() >= startTime + 90000L) {
                    stopWatching();
                } else {
                    final PaymentsManager planManager = PaymentsManager.getInstance();
                    planManager.refreshIfActive();
                    schedulePoll();
                }
            }
        };

        /**
         * Order matters: startWatching sets started before checkCompletion, which would otherwise
         * do nothing, and onWatcherStarted comes before any stop callback. If the state already
         * equals the target, the watcher stops inside this constructor.
         */
        private PurchaseWatcher(StateProvider stateProvider, WatcherListener watcherListener, SubscriptionState target) {
            stateSource = stateProvider;
            listener = watcherListener;
            targetState = target;
            startWatching();
            watcherListener.onWatcherStarted(this);
            checkCompletion();
        }

        /**
         * Called by PollTickAdapter on each plan change.
         */
        public static void poll(PurchaseWatcher watcher) {
            watcher.checkCompletion();
        }

        private void checkCompletion() {
            if (started) {
                if (stateSource.getState() == targetState) {
                    stopWatching();
                    listener.onWatcherStopped(this);
                }
            }
        }

        /**
         * Milliseconds since boot, counting deep sleep, so time the device slept counts toward the
         * limit.
         */
        private static long currentUptime() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * Creates the timer, registers ticker and schedules the first tick 3 seconds later; a call
         * while already started does nothing.
         */
        private void startWatching() {
            if (!started) {
                started = true;
                startTime = currentUptime();
                uptimeTimer.createTimer();
                final PaymentsManager planManager = PaymentsManager.getInstance();
                planManager.addPlanListener(ticker);
                schedulePoll();
            }
        }

        private void schedulePoll() {
            uptimeTimer.start(3000L, pollTask);
        }

        /**
         * Unregisters ticker and releases the timer; a call while not started does nothing, and no
         * listener callback is sent.
         */
        public void stopWatching() {
            if (started) {
                started = false;
                startTime = 0;
                final PaymentsManager planManager = PaymentsManager.getInstance();
                planManager.removePlanListener(ticker);
                uptimeTimer.release();
            }
        }
    }

    enum SubscriptionState {
        Active,
        Canceled;
    }

    /**
     * Negative-button action of the linked dialog; failureRunnable may be null here.
     */
    private static void runIfNotNull(Runnable runnable, DialogInterface dialog, int which) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Opens the URL in the product's purchase mode, then reads the state. Only when it is Active
     * is a non-default tier applied and, for Google Play with a listener, a watcher toward
     * Canceled started along with a centered toast.
     */
    private static void applyPurchaseAndClose(Context context, String loadUrl, final PaymentProduct purchaseInfo, StateProvider stateSource,
                                              final PlanManager.PlanTier plan, PurchaseDialogs.WatcherListener watcherListener, boolean startWatcher, DialogInterface dialog, int which) {
        ManageUrlOpener.openManageUrl(context, loadUrl, purchaseInfo.getMode());
        if (stateSource.getState() == SubscriptionState.Active) {
            if (!plan.isDefault()) {
                PlanManager.getInstance().setPlan(plan);
            }
            if (watcherListener != null && startWatcher) {
                new PurchaseWatcher(stateSource, watcherListener, SubscriptionState.Canceled);
                Toast toast = Toast.makeText(ActivityUtils.createThemedContext(context), string.vpn_subscription_failure_message, Toast.LENGTH_SHORT);
                UiUtils.setToastGravity(toast, Gravity.CENTER);
                toast.show();
            }
        }
    }

    /**
     * Attached only in the no-link branch of showPurchaseRequiredDialog, where the runnable is
     * known to be non-null.
     */
    private static void runRunnable(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    /**
     * Starts the package's launch intent through ActivityUtils.startActivitySafely.
     */
    private static void openStoreAppLink(final Context context, final String packageName, DialogInterface dialog, int which) {
        ActivityUtils.startActivitySafely(context, BoostNotificationManager.getLaunchIntent(packageName));
    }

    private static void onStorePackageClick(Context context, String packageName, DialogInterface dialog, int which) {
        openStorePackage(context, packageName);
    }

    private static void onConfirmRetry(Context context, String loadUrl, final PurchaseMode purchaseMode, final DialogInterface dialog, int which) {
        ManageUrlOpener.openManageUrl(context, loadUrl, purchaseMode);
    }

    private static void onManageSubscriptionsClick(Context context, DialogInterface dialog, int which) {
        openSubscriptionsPage(context);
    }

    /**
     * Opens the product's URL in its purchase mode and confirms with a short toast; product must
     * be non-null.
     */
    private static void onOpenPurchaseClick(Context context, final GooglePlayProduct product, DialogInterface dialog, int which) {
        String actionUrl = product.getUrl();
        ManageUrlOpener.openManageUrl(context, actionUrl, product.getMode());
        Toast toast = Toast.makeText(ActivityUtils.createThemedContext(context), string.vpn_subscription_purchase_sent_message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
