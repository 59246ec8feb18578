/*
 * Keeps the app's record of the signed-in account session, the plans offered to this device, the
 * active subscription and the verification state of the store purchase, and stores plans,
 * subscription and purchase data in a private SharedPreferences file so they survive restarts.
 * Background AsyncTasks register a device, fetch plans and subscription details, and verify
 * purchases over ServerConnection. Their onPostExecute passes results to main-thread handlers,
 * which drop stale results and then update fields, preferences, the VpnStateHolder and
 * notifications. One fetch and one verification run at a time; a request made while one runs sets
 * a pending flag so another run follows. Server error codes and device events may arrive on any
 * thread and are posted to the main looper. Changes that listeners should see end in
 * requestNotificationUpdate, which dispatches PlanListener.onPlanChanged.
 */
package app.seldevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;

import account.signin.GoogleAccountHelper;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.global.R;
import com.opera.max.BoostApplication;
import com.opera.max.samsungaccount.SamsungAccountClient;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.HttpUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.LooperTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.MessageTask;
import com.opera.max.util.FileCache;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TimerFactory;
import com.opera.max.util.TimerRegistry;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnServiceHolder;
import com.opera.max.vpn.VpnType;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryManager;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.PlanManager;
import com.opera.max.web.SecureStorage;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import config.PrefKey;
import config.Preferences;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are read and written without locking; background task results and cross-thread
 * events are moved onto the main looper before they touch them.
 */
public class VpnManager {
    /**
     * Created lazily by getInstance, and only on the main thread; lock guards the null check and
     * lets other threads wait for that creation.
     */
    private static VpnManager instance;
    private static final Object lock = new Object();
    /**
     * Current session, holding the device PlanKey and the user; null means signed out, which is
     * what isLoggedIn reports. setSession also mirrors the account type name into the SignedIn
     * preference, and restoreState writes that preference itself.
     */
    private SessionInfo session;
    /**
     * There is at most one running task of each kind. A second request while one runs adds its
     * callback to that task instead of starting another. Each completion handler compares the
     * finished task to its field and fails the callbacks of a task that no longer matches.
     */
    private RegisterSaIdTokenTask registerTask;
    private AccountMigrator.MigrateTask migrateTask;
    private PlanMigration.MigrateTask restoreTask;
    private VerifyPurchaseTask verifyTask;
    /**
     * Set when verifyCurrentPlan is called while verifyTask is running; applyVerifyResult clears
     * it and starts another verification.
     */
    private boolean pendingVerify;
    private FetchSubscriptionTask fetchTask;
    /**
     * Set when a forced fetch is requested during a running fetch, or when devicePlan.migrate()
     * returns null after a result; onFetchResult then starts one more fetch.
     */
    private boolean fetchPending;
    /**
     * Identity and canceled flag of the last store purchase seen by applyPlanData. Used to keep a
     * locally known cancel state in place of an older server answer.
     */
    private PlanIdentity lastDeviceKey;
    /**
     * elapsedRealtime at which the local cancel override started, or 0 when no override is active.
     * The override lasts AdTiming.getTimeoutMillis() from this point.
     */
    private long lastFetchTime;
    /**
     * Holds the persisted state under short keys: vps for device plans, sd for the subscription,
     * pd and lpd for the current and last purchase keys, and nps for the verification state. It
     * also holds older keys the constructor migrates away (ps, pa, lpt) and the hsd flag read by
     * restoreState.
     */
    private final SharedPreferences prefs = BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.cssam", 0);
    private final RefreshTimer refreshTimer = new RefreshTimer();
    private final VpnStateHolder planStore = new VpnStateHolder();
    private final BackoffTimer planStateStore = new BackoffTimer();
    /**
     * Runs when the local cancel override window ends. It drops the window start; if the stored
     * state is connected with a nonzero level, it sets that level and the VPN status to 0 and
     * notifies listeners. In every case it then asks the server again.
     */
    private final LooperTask fetchHandler = new LooperTask(Looper.getMainLooper()) {
        @Override
        protected void runTask() {
            lastFetchTime = 0L;
            VpnStateHolder.State state = planStore.getState();
            if (state != null && state.connected && state.level != 0) {
                planStore.update(state.planKey, 0, true, state.paused, state.ready);
                clearVpnStatus();
                requestNotificationUpdate();
            }
            scheduleFetch(false);
        }
    };
    /**
     * PlanListener wrappers that requestNotificationUpdate dispatches.
     */
    private final TimerRegistry planListeners = new TimerRegistry();
    /**
     * Plan id and purchase token pairs kept under the ipts key. applyPurchase ignores any purchase
     * whose pair is listed here. A pair is added when its verification maps to no
     * VerificationState.
     */
    private final PrefSetStore deviceTokenStore = new PrefSetStore(prefs, "ipts");
    /**
     * File cache with the plans_ prefix, handed out through getPlanFileStore. updateDevicePlan
     * removes the entries of plan ids that drop out of the device plans.
     */
    private final FileCache tokenStore = new FileCache("plans_");
    /**
     * Plans offered to this device. The constructor assigns a parsed, legacy or empty VpnPlans on
     * each path, so it is not null after construction.
     */
    private VpnPlans devicePlan;
    /**
     * Active subscription as last reported by the server, possibly overridden locally; null when
     * there is none. Persisted under sd.
     */
    private PaymentsManager.PlanState subscriptionPlan;
    /**
     * Key of the purchase the store currently reports, persisted under pd; verification runs
     * against this key.
     */
    private PurchaseKey purchaseKey;
    /**
     * Verification state of purchaseKey, persisted under nps by setPlanStatus.
     */
    private VerificationState verifyResult;
    /**
     * Last non-null purchase key seen, kept after the store stops reporting a purchase.
     * buildPlanInfo uses it to decide whether a held subscription is this package's known
     * purchase.
     */
    private PurchaseKey lastPurchaseKey;

    /**
     * Restores persisted state and migrates old preference keys in a fixed order. Device plans
     * come first because the subscription string is parsed against them. Purchase and verification
     * data follow, then the session, and finally a fetch is started. getInstance makes sure this
     * runs on the main thread.
     */
    private VpnManager() {
        String versionedPlans = prefs.getString("vps", null);
        // A missing vps key means the state predates versioned plans, so the legacy plus plan set
        // is assumed. A value that does not parse falls back to an empty set and clears the VPN
        // status.
        if (versionedPlans == null) {
            devicePlan = VpnPlans.createLegacyPlus();
        } else {
            VpnPlans parsed = VpnPlans.deserialize(versionedPlans);
            if (parsed != null) {
                devicePlan = parsed;
                hasPendingPlan();
            } else {
                devicePlan = VpnPlans.empty();
                clearVpnStatus();
            }
        }

        String subscription = prefs.getString("sd", null);
        subscriptionPlan = PaymentsManager.PlanState.parse(devicePlan, subscription);
        purchaseKey = PurchaseKey.parseKey(prefs.getString("pd", null));

        // The verification may still be stored as a VerifyResult name under ps. It is converted
        // once, removed, and rewritten under nps. Only Invalid maps to no VerificationState,
        // because unparseable names become Unknown first. An Invalid result adds the pending
        // purchase to deviceTokenStore and drops pd, so that purchase is ignored from then on.
        String planStatus = prefs.getString("ps", null);
        if (planStatus != null) {
            prefs.edit().putString("ps", null).apply();
            VerificationState migrated = VerifyResult.fromName(planStatus).toPlanStatus();
            if (migrated != null) {
                verifyResult = migrated;
            } else {
                verifyResult = VerificationState.Unknown;
                PurchaseKey key = purchaseKey;
                if (key != null) {
                    deviceTokenStore.add(key.planId, key.purchaseToken);
                    purchaseKey = null;
                }
                prefs.edit().remove("pd").apply();
            }
            prefs.edit().putString("nps", verifyResult.toDisplayString()).apply();
        } else {
            verifyResult = VerificationState.parseVerification(prefs.getString("nps", null));
        }

        if (prefs.contains("pa")) {
            prefs.edit().remove("pa").apply();
        }

        // A bare token under lpt is upgraded to a version 2 key with the low product id and this
        // package. It is written under lpd in the same edit that removes lpt.
        String oldPurchaseToken = prefs.getString("lpt", null);
        if (oldPurchaseToken != null) {
            lastPurchaseKey = new PurchaseKey(SubscriptionProduct.PRODUCT_ID_LOW, oldPurchaseToken, Clock.getPackageName());
            prefs.edit().remove("lpt").putString("lpd", lastPurchaseKey.toKeyString()).apply();
        } else {
            String lastKey = prefs.getString("lpd", null);
            if (lastKey != null) {
                lastPurchaseKey = PurchaseKey.parseKey(lastKey);
            }
        }

        // A stored subscription string that no longer parses leaves subscriptionPlan null. Extra
        // device plans, the VPN status and the verification state are then reset to match.
        if (subscriptionPlan == null && subscription != null) {
            clearVpnStatus();
            resetDevicePlan();
            setUnknownPlanStatus();
        }

        // restoreState seeds planStore from subscriptionPlan, so the subscription must already be
        // loaded here.
        restoreState();

        SessionInfo current = session;
        // A Google session stays signed in only while a subscription exists. With a subscription,
        // the session is refreshed with force; without one, it is signed out and the derived state
        // is cleared.
        if (current != null && current.user.getAccountType().isGoogle()) {
            if (subscriptionPlan != null) {
                refreshSession(true);
            } else {
                setSession(null);
                GoogleAccountHelper.signOut();
                planStore.clear();
                clearVpnStatus();
                setUnknownPlanStatus();
            }
        }

        // Each startup asks the server for fresh plans and subscription state.
        scheduleFetch(false);

        // The account hold notification (id 37) belongs only to a held subscription, so a leftover
        // one is cancelled.
        if (!PaymentsManager.PlanState.isOnHold(subscriptionPlan)) {
            cancelVerifyAlert();
        }
    }

    /**
     * Handles a device event for key. When the key matches the stored state and the revision
     * differs from the stored level, planStateStore is started with that revision. Events for
     * other keys, or with the same level, are ignored.
     */
    private void handleTokenEvent(PlanKey key, int revision) {
        VpnStateHolder.State state = planStore.getState();
        if (state != null && PlanKey.isSameKey(state.planKey, key) && state.level != revision) {
            planStateStore.start(revision);
        }
    }

    /**
     * Writes the level or count to the subscriptionsChecksum setting; getVpnState reads it back
     * when restoreState seeds planStore.
     */
    private static void setVpnStatus(int status) {
        SettingsFacade.getSettings().subscriptionsChecksum.setValue(status);
    }

    /**
     * Main-thread handler for a code posted by forwardServerError. It acts only for a known code
     * whose type and token match the stored state's key. Token errors clear the session, and
     * notify first only if the state was connected. Subscription errors start a task that carries
     * the current level, so the follow-up can check that nothing changed in between.
     * MissingDeviceToken is recognised but does nothing here.
     */
    private void handleServerError(VpnType type, String token, int code) {
        ServerErrorCode error = ServerErrorCode.fromCode(code);
        if (error != null) {
            VpnStateHolder.State state = planStore.getState();
            if (state != null) {
                PlanKey key = new PlanKey(type, token);
                if (PlanKey.isSameKey(state.planKey, key)) {
                    switch (error) {
                        case InvalidDeviceToken:
                            if (state.connected) {
                                SessionInfo current = session;
                                if (current != null) {
                                    showInvalidTokenNotification(current.user.getAccountType());
                                }
                            }
                            clearSession();
                            break;
                        case NoActiveSubscription:
                            if (state.connected) {
                                // The level is captured now, and onNoSubscription acts only if the
                                // level still equals it.
                                new NoSubscriptionTask(key, state.level).execute();
                            }
                            break;
                        case SubscriptionOnHold:
                            // A paused state means the hold has already been handled, so no second
                            // task starts.
                            if (state.connected && !state.paused) {
                                new SubscriptionOnHoldTask(key, state.level).execute();
                            }
                            break;
                        case DeviceTokenLimitReached:
                            if (state.connected) {
                                SessionInfo current = session;
                                if (current != null) {
                                    showTokenLimitNotification(current.user.getAccountType());
                                }
                            }
                            clearSession();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the purchase the store reports (null for none) and updates two things. First the
     * purchase key: a new key resets verification to Unknown and starts verifying. With no
     * session, a new purchase shows the no-subscription notification and a missing one cancels it.
     * Second the identity and its canceled flag, which can override the subscription's auto-renew
     * locally. notify decides whether a change is dispatched to listeners.
     */
    private void applyPlanData(ProductState.ProductDetails purchase, boolean notify) {
        PurchaseKey newKey = PurchaseKey.fromPurchase(purchase);
        boolean changed;
        if (!PurchaseKey.isSameKey(purchaseKey, newKey)) {
            purchaseKey = newKey;
            prefs.edit().putString("pd", newKey != null ? newKey.toKeyString() : null).apply();
            setPlanStatus(VerificationState.Unknown);
            verifyCurrentPlan(false);
            // lastPurchaseKey only follows non-null keys, so it keeps the last real purchase after
            // the store stops reporting one.
            if (newKey != null && !newKey.equalsKey(lastPurchaseKey)) {
                lastPurchaseKey = newKey;
                prefs.edit().putString("lpd", newKey.toKeyString()).apply();
            }
            if (!isLoggedIn()) {
                if (newKey != null) {
                    showNoSubscriptionNotification();
                } else {
                    cancelNoSubscriptionAlert();
                }
            }
            changed = true;
        } else {
            changed = false;
        }

        PlanIdentity identity = PlanIdentity.fromPurchase(purchase);
        if (!PlanIdentity.isSamePlan(lastDeviceKey, identity)) {
            lastDeviceKey = identity;
            PaymentsManager.PlanState current = subscriptionPlan;
            // True when the purchase is the one the subscription came from but its canceled flag
            // disagrees with auto-renew. Example: with auto-renew on and canceled true, !true is
            // false and false != true, so this counts as a change.
            boolean canceledChanged = current != null && identity != null
                    && current.matchesSource(identity.planId, identity.purchaseToken, identity.packageName)
                    && !subscriptionPlan.isAutoRenew() != identity.canceled;
            // A timeout of 0 or less turns the override off; the window start and the handler are
            // then cleared even when nothing changed.
            long timeout = AdTiming.getTimeoutMillis();
            if (timeout > 0L && canceledChanged) {
                // Show the locally known cancel state until the server catches up.
                subscriptionPlan = subscriptionPlan.withAutoRenew(!identity.canceled);
                prefs.edit().putString("sd", subscriptionPlan.serialize()).apply();
                // Starts the override window: applyVerification re-applies the local value until
                // the timeout passes, and fetchHandler fires at the end. Example: with timeout
                // 60000 and start 100000, server results arriving before 160000 are overridden.
                lastFetchTime = SystemClock.elapsedRealtime();
                fetchHandler.schedule(timeout);
                changed = true;
            } else {
                lastFetchTime = 0L;
                fetchHandler.cancel();
            }
            // A change of cancel state always requests a forced fetch, whether or not the override
            // is active, so the server's view is checked.
            if (canceledChanged) {
                scheduleFetch(true);
            }
        }

        if (changed && notify) {
            requestNotificationUpdate();
        }
    }

    /**
     * Returns true only when the state really changed; callers fold this into their own change
     * flag to decide whether to notify listeners.
     */
    private boolean setPlanStatus(VerificationState status) {
        if (verifyResult != status) {
            verifyResult = status;
            prefs.edit().putString("nps", status.toDisplayString()).apply();
            return true;
        }
        return false;
    }

    /**
     * Applies a subscription from the server (null for none). It returns whether subscriptionPlan
     * changed in a way isSamePlan detects. It also arms the refresh timer from the expiry and time
     * left, re-applies a local cancel override that is still valid, and shows or cancels the
     * account hold notification when the hold state changes.
     */
    private boolean applyVerification(PlanFetcher.SubscriptionPlan data) {
        if (data != null) {
            refreshTimer.scheduleTimer(data.expiryTime, data.timeLeft);
        } else {
            refreshTimer.resetTimer();
        }

        PaymentsManager.PlanState newPlan = data != null ? data.plan : null;
        long timeout = AdTiming.getTimeoutMillis();
        PlanIdentity identity = lastDeviceKey;
        // The override is kept only when all of these hold: a positive timeout, a subscription
        // from the same purchase as lastDeviceKey, auto-renew still disagreeing with the local
        // canceled flag, and a window start less than timeout ago. If any one fails, the window
        // ends.
        if (timeout > 0L && newPlan != null && identity != null
                && newPlan.matchesSource(identity.planId, identity.purchaseToken, identity.packageName)
                && !newPlan.isAutoRenew() != identity.canceled && lastFetchTime > 0L
                && lastFetchTime + timeout > SystemClock.elapsedRealtime()) {
            newPlan = data.updateEnabled(!identity.canceled);
        } else {
            lastFetchTime = 0L;
            fetchHandler.cancel();
        }

        if (!PaymentsManager.PlanState.isSamePlan(subscriptionPlan, newPlan, false)) {
            // The notification appears when a plan that was not held goes on hold. A plan that is
            // already on hold when it first arrives (previous value null) shows nothing.
            if (PaymentsManager.PlanState.isOnHold(newPlan)) {
                PaymentsManager.PlanState current = subscriptionPlan;
                if (current != null && !PaymentsManager.PlanState.isOnHold(current)) {
                    showPlanNotification(buildPlanInfo(newPlan, lastPurchaseKey));
                }
            } else if (PaymentsManager.PlanState.isOnHold(subscriptionPlan)) {
                cancelVerifyAlert();
            }
            subscriptionPlan = newPlan;
            prefs.edit().putString("sd", newPlan != null ? newPlan.serialize() : null).apply();
            return true;
        }
        // When plans are equal for isSamePlan but the product object differs, the new one is
        // swapped in without being persisted and without reporting a change.
        PaymentsManager.PlanState current = subscriptionPlan;
        if (current != null && newPlan != null && !current.getProduct().equalsPlan(newPlan.getProduct())) {
            subscriptionPlan = newPlan;
        }
        return false;
    }

    /**
     * Keeps the SignedIn preference in step with the session; null clears it.
     */
    private void setSession(SessionInfo info) {
        session = info;
        Preferences.getInstance().put(PrefKey.SignedIn, info != null ? info.user.getAccountType().name() : null);
    }

    /**
     * Picks how a subscription can be managed. A Google Play product from this package whose
     * source matches lastPurchaseKey gives GPMyPackageKnownToken with the product's URL and mode.
     * If the key does not match, it gives a fixed account chooser URL that continues to the
     * subscriptions page, opened in Direct mode. Play products from another package give
     * GPAnotherPackage, and any other source gives Other.
     */
    private static PlanInfo buildPlanInfo(PaymentsManager.PlanState subscription, PurchaseKey key) {
        SeldeVo plan = subscription.getProduct();
        PaymentsManager.PaymentProduct product = subscription.getSource();
        PaymentsManager.GooglePlayProduct playProduct = PaymentsManager.GooglePlayProduct.asGooglePlay(product);
        if (playProduct != null) {
            if (playProduct.isPackageDefault()) {
                if (key != null && playProduct.matchesProduct(key.planId, key.purchaseToken, key.packageName)) {
                    return new PlanInfo(plan, ManageType.GPMyPackageKnownToken, product.getUrl(), product.getMode());
                }
                return new PlanInfo(plan, ManageType.GPMyPackageUnknownToken,
                        "https://accounts.google.com/AccountChooser?prompt=select_account&continue=https://myaccount.google.com/subscriptions",
                        PaymentsManager.PurchaseMode.Direct);
            }
            return new PlanInfo(plan, ManageType.GPAnotherPackage, product.getUrl(), product.getMode());
        }
        return new PlanInfo(plan, ManageType.Other, product.getUrl(), product.getMode());
    }

    /**
     * Replaces devicePlan when sameAs says the plans differ, and returns true in that case.
     * plans.applyTo(devicePlan) runs before the swap. Ids present in devicePlan but not in plans
     * lose their tokenStore entries, and the new set is persisted under vps.
     */
    private boolean updateDevicePlan(VpnPlans plans) {
        if (!devicePlan.sameAs(plans)) {
            plans.applyTo(devicePlan);
            Set<String> removed = devicePlan.difference(plans);
            for (String id : removed) {
                tokenStore.remove(id);
            }
            devicePlan = plans;
            prefs.edit().putString("vps", plans.serialize()).apply();
            hasPendingPlan();
            return true;
        }
        return false;
    }

    /**
     * Account hold notification with id 37, which cancelVerifyAlert cancels. Its texts come from
     * PlanInfo and its buttons use the account hold intents.
     */
    private static void showPlanNotification(PlanInfo info) {
        Context ctx = BoostApplication.getAppContext();
        String message = info.getActionText(ctx);
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_icon);
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.SeldeVo, null, 37, false, null,
                R.color.notification_accent,
                PaymentsManager.PlanType.AndroidSeldeVo.getDescRes(), icon, info.getDescription(ctx),
                message, NotificationHelper.NotificationReceiver.accountHoldContentIntent(ctx),
                NotificationHelper.NotificationReceiver.accountHoldIntent(ctx), info.getLabel(ctx),
                null, null, true, message);
    }

    /**
     * Device limit notification with id 39, which cancelOnHoldAlert cancels. The title names the
     * account type whose session is being cleared.
     */
    private static void showTokenLimitNotification(AccountType type) {
        Context ctx = BoostApplication.getAppContext();
        String message = ctx.getString(R.string.notification_device_limit_message);
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_icon);
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.SeldeVo, null, 39, false, null,
                R.color.notification_accent,
                R.drawable.notification_small_icon, icon,
                ctx.getString(type.isSamsung()
                        ? R.string.notification_samsung_account_title
                        : R.string.notification_google_account_title),
                message, NotificationHelper.NotificationReceiver.signInTooManyDevicesContentIntent(ctx),
                NotificationHelper.NotificationReceiver.signInTooManyDevicesIntent(ctx),
                ctx.getString(R.string.notification_sign_in_button),
                null, null, true, message);
    }

    /**
     * Purchase confirmation with id 36, cancelled by cancelActivatedAlert. The title depends on
     * whether the plan type is a VPN plan and the body on the tier; any tier other than Premium or
     * Freemium gets the basic feature text.
     */
    static void showPlanActivatedNotification(PaymentsManager.PlanType type, PlanManager.PlanTier tier) {
        Context ctx = BoostApplication.getAppContext();
        String desc = ctx.getString(type.isVpn() ? R.string.plan_purchased_vpnplus_notification : R.string.plan_purchased_premium_notification);
        int smallIcon = type.getDescRes();
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_icon);
        int contentRes;
        switch (tier) {
            case Premium:
                contentRes = R.string.paywall_premium_features;
                break;
            case Freemium:
                contentRes = R.string.paywall_freemium_features;
                break;
            default:
                contentRes = R.string.paywall_basic_features;
                break;
        }
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.SeldeVo, null, 36, false, null,
                R.color.notification_accent,
                smallIcon, icon, desc, ctx.getString(contentRes),
                NotificationHelper.NotificationReceiver.buyPlanContentIntent(ctx),
                NotificationHelper.NotificationReceiver.buyPlanIntent(ctx),
                ctx.getString(R.string.notification_plan_activated_button), null, null, true, desc);
    }

    /**
     * Opens the manage page only while the subscription is on hold; otherwise nothing happens.
     */
    public static void openCurrentPlan() {
        if (getInstance().isSubscriptionOnHold()) {
            PlanInfo info = getInstance().getCurrentPlanInfo();
            if (info != null) {
                info.openPlan(BoostApplication.getAppContext());
            }
        }
    }

    /**
     * Sign-in notification with id 35, cancelled by cancelPlanChangeAlert; the message has a
     * tablet variant.
     */
    private static void showInvalidTokenNotification(AccountType type) {
        Context ctx = BoostApplication.getAppContext();
        String message = ctx.getString(UiUtils.isTablet(ctx.getResources())
                ? R.string.account_key_allowed_all_version_notification_tablet
                : R.string.account_key_allowed_all_version_notification);
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_icon);
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.SeldeVo, null, 35, false, null,
                R.color.notification_accent,
                R.drawable.notification_small_icon, icon,
                ctx.getString(type.isSamsung()
                        ? R.string.notification_samsung_account_title
                        : R.string.notification_google_account_title),
                message, NotificationHelper.NotificationReceiver.signInContentIntent(ctx),
                NotificationHelper.NotificationReceiver.signInIntent(ctx),
                ctx.getString(R.string.notification_sign_in_button),
                null, null, true, message);
    }

    /**
     * Completion of FetchSubscriptionTask on the main thread. A result is used only while a fetch
     * is outstanding and its cluster still matches the current connection. With no connection,
     * device plans apply only when signed out or without a subscription. With a connection, a
     * signed-out state takes only server plans. A session with another token takes server plans
     * only without a subscription. The matching session takes the subscription details or, failing
     * those, the plans. A null result skips all this but still honours fetchPending.
     */
    private void onFetchResult(PlanFetcher.FetchResult result) {
        if (fetchTask != null) {
            fetchTask = null;
            if (result != null && result.request.cluster == PlanFetcher.FetchRequest.fromConnection(this).cluster) {
                PlanFetcher.FetchRequest.ConnectionKey context = result.request.connection;
                if (context == null) {
                    if (!isLoggedIn() || !hasSubscriptionPlan()) {
                        VpnPlans plans = result.changedPlans;
                        if (plans != null && updateDevicePlan(plans)) {
                            requestNotificationUpdate();
                        }
                    }
                } else {
                    SessionInfo current = session;
                    if (current == null) {
                        VpnPlans plans = result.changedPlans;
                        if (plans != null && plans.isFromServer() && updateDevicePlan(result.changedPlans)) {
                            requestNotificationUpdate();
                        }
                    } else if (!StringUtils.equals(current.key.planId, context.token)) {
                        VpnPlans plans = result.changedPlans;
                        if (plans != null && plans.isFromServer() && !hasSubscriptionPlan() && updateDevicePlan(result.changedPlans)) {
                            requestNotificationUpdate();
                        }
                    } else {
                        PlanFetcher.ActiveSubscriptions details = result.subscriptions;
                        if (details != null) {
                            applySubscriptionDetails(details, result.changedPlans, result.timestamp);
                        } else {
                            VpnPlans plans = result.changedPlans;
                            if (plans != null) {
                                applyDevicePlans(plans);
                            }
                        }
                    }
                }
                // A devicePlan that cannot migrate locally (migrate() returns null) needs another
                // fetch, the same rule refreshDevicePlan uses.
                if (!fetchPending) {
                    fetchPending = devicePlan.migrate() == null;
                }
            }
            // fetchTask is already null here, so scheduleFetch starts a new task instead of only
            // setting the flag again.
            if (fetchPending) {
                fetchPending = false;
                scheduleFetch(false);
            }
        }
    }

    /**
     * No-subscription notification with id 38, shown by applyPlanData when a purchase appears
     * while signed out; its buttons lead to sign-in.
     */
    private static void showNoSubscriptionNotification() {
        Context ctx = BoostApplication.getAppContext();
        String message = ctx.getString(R.string.notification_no_subscription_message);
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_icon);
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.SeldeVo, null, 38, false, null,
                R.color.notification_header,
                PaymentsManager.PlanType.AndroidSeldeVo.getDescRes(), icon,
                ctx.getString(R.string.notification_no_subscription_title),
                message, NotificationHelper.NotificationReceiver.signInSamsungContentIntent(ctx),
                NotificationHelper.NotificationReceiver.signInSamsungIntent(ctx),
                ctx.getString(R.string.install_manage_plan_button),
                null, null, true, message);
    }

    /**
     * May be called from any thread; the event is posted to the main looper, where getInstance and
     * the handler run.
     */
    public static void forwardDeviceEvent(PlanKey key, int revision) {
        MainThread.getInstance().getHandler().post(() -> dispatchTokenEvent(key, revision));
    }

    /**
     * Runs through SubscriptionOnHoldTask. It acts only if the state for key is still connected,
     * not paused, and at the same level as when the error arrived. It then pauses the state at
     * level 0, marks the subscription inactive locally and persists that, shows the account hold
     * notification, and fetches again. A subscription that is already on hold is left alone.
     */
    private void onSubscriptionOnHold(PlanKey key, int revision) {
        VpnStateHolder.State state = planStore.getState();
        if (state != null && PlanKey.isSameKey(state.planKey, key) && state.connected && !state.paused && state.level == revision) {
            PaymentsManager.PlanState current = subscriptionPlan;
            if (current != null && !PaymentsManager.PlanState.isOnHold(current)) {
                planStore.update(key, 0, true, true, state.ready);
                clearVpnStatus();
                subscriptionPlan = subscriptionPlan.withActive(false);
                prefs.edit().putString("sd", subscriptionPlan.serialize()).apply();
                showPlanNotification(buildPlanInfo(subscriptionPlan, lastPurchaseKey));
                requestNotificationUpdate();
                scheduleFetch(false);
            }
        }
    }

    /**
     * Completion of RegisterSaIdTokenTask on the main thread. A task that is not the current
     * registerTask fails all its callbacks. Otherwise the first check that matches supplies the
     * error: already signed in, cluster changed, the task's own error, or incomplete data. With no
     * error the device is registered and each callback receives null. Callbacks are cleared in
     * both branches so the finished task does not keep them.
     */
    private void handleRegisterResult(RegisterSaIdTokenTask task) {
        if (registerTask != task) {
            Exception error = new Exception("Unexpected RegisterSaIdTokenTask");
            for (ErrorCallback callback : task.callbacks) {
                callback.onError(error);
            }
        } else {
            Exception error = null;
            registerTask = null;
            if (isLoggedIn()) {
                error = new Exception("handleRegisterSaIdToken() : isRegistered()");
            } else if (task.registerResult != null && task.registerResult.deviceKey.type != VpnServiceHolder.getCurrentType()) {
                // Compares the returned device key's type with the current VpnServiceHolder type.
                error = new Exception("handleRegisterSaIdToken() : Unexpected change of Max cluster.");
            } else if (task.error != null) {
                error = task.error;
            } else if (task.registerResult == null || task.dataResponse == null || task.dataResponse.subscriptions == null) {
                error = new Exception("handleRegisterSaIdToken() : task.registerResult == null || task.dataResponse == null || task.dataResponse.subDetailsResponse == null");
            }
            if (error == null) {
                onRegistered(task.registerResult, task.dataResponse.subscriptions, task.dataResponse.changedPlans);
            }
            for (ErrorCallback callback : task.callbacks) {
                callback.onError(error);
            }
        }
        task.callbacks.clear();
    }

    /**
     * Runs through NoSubscriptionTask. The checks short-circuit in order, so
     * applyVerification(null) clears the subscription only when the state still matches key and
     * revision. The rest runs only if that actually removed a plan. The state is then marked
     * disconnected at level 0 and extra plans and the VPN status are reset. A purchase that was
     * Verified or HasAnotherPurchase is checked again.
     */
    private void onNoSubscription(PlanKey key, int revision) {
        VpnStateHolder.State state = planStore.getState();
        if (state != null && PlanKey.isSameKey(state.planKey, key) && state.connected && state.level == revision && applyVerification(null)) {
            planStore.update(key, 0, false, false, false);
            resetDevicePlan();
            clearVpnStatus();
            if (purchaseKey != null && (verifyResult.isVerified() || verifyResult.isHasAnotherPurchase())) {
                setUnknownPlanStatus();
                verifyCurrentPlan(false);
            }
            requestNotificationUpdate();
            scheduleFetch(false);
        }
    }

    /**
     * Applies subscription details fetched for the signed-in token. The subscription goes through
     * applyVerification and the plans through updateDevicePlan, while the state, VPN status and
     * backoff check use details.count. When the subscription changed, a purchase that matches it
     * becomes Verified. An earlier Verified or HasAnotherPurchase result that no longer matches is
     * reset and checked again.
     */
    private void applySubscriptionDetails(PlanFetcher.ActiveSubscriptions details, VpnPlans plans, long timestamp) {
        if (session != null) {
            PaymentsManager.PlanState subscription = PlanFetcher.ActiveSubscriptions.getPlan(details);
            // Losing the subscription of a Google session leads to sign-out. The check repeats
            // every 50 ms while PlanManager is busy and is skipped if a subscription has returned
            // in the meantime.
            if (session.user.getAccountType().isGoogle() && subscriptionPlan != null && subscription == null) {
                fetchPending = false;
                // Sign out once no purchase flow is running anymore.
                MainThread.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (session != null && session.user.getAccountType().isGoogle() && subscriptionPlan == null) {
                            if (PlanManager.getInstance().isBusy()) {
                                MainThread.getInstance().getHandler().postDelayed(this, 50L);
                            } else {
                                clearSession();
                            }
                        }
                    }
                }, 50L);
            }
            boolean subscriptionChanged = applyVerification(details.subscription);
            // The non-short-circuit | makes updateDevicePlan run even when the subscription has
            // already changed.
            boolean changed = plans != null ? updateDevicePlan(plans) | subscriptionChanged : subscriptionChanged;
            planStore.update(session.key, details.count, subscription != null,
                    PaymentsManager.PlanState.isOnHold(subscription), PaymentsManager.PlanState.isPlanActive(subscription));
            setVpnStatus(details.count);
            planStateStore.checkTimeout(timestamp, details.count);
            if (changed) {
                if (subscriptionChanged) {
                    PurchaseKey key = purchaseKey;
                    if (key != null) {
                        PlanFetcher.SubscriptionPlan data = details.subscription;
                        if (data != null && data.plan.matchesSource(key.planId, key.purchaseToken, key.packageName)) {
                            setPlanStatus(VerificationState.Verified);
                        } else if (verifyResult.isVerified() || verifyResult.isHasAnotherPurchase()) {
                            setUnknownPlanStatus();
                            verifyCurrentPlan(false);
                        }
                    }
                }
                requestNotificationUpdate();
            }
        }
    }

    /**
     * May be called from any thread with raw values. A blank type or token is ignored, and
     * NotifyThrottle drops repeats before anything is posted to the main looper.
     */
    public static void forwardServerError(String typeName, String token, int code) {
        if (!StringUtils.isEmpty(typeName) && !StringUtils.isEmpty(token)) {
            VpnType type = VpnType.parse(typeName);
            if (NotifyThrottle.shouldNotify(type, token, code)) {
                MainThread.getInstance().getHandler().post(() -> dispatchServerError(type, token, code));
            }
        }
    }

    /**
     * Completion of VerifyPurchaseTask. The result is applied only if the request's device token
     * is the session's, the purchase key has not changed, and the state is still Unknown or
     * Exception. An Invalid result, which has no VerificationState, adds the purchase to
     * deviceTokenStore and clears it through applyPlanData(null, false). Any fetched details are
     * then applied the same way a fetch applies them.
     */
    private void applyVerifyResult(PlanFetcher.FetchRequest request, PurchaseKey key, VerifyResult result, PlanFetcher.FetchResult fetched) {
        if (verifyTask != null) {
            verifyTask = null;
            PlanKey deviceKey = request.getDeviceToken();
            boolean changed;
            if (deviceKey != null && isCurrentToken(deviceKey) && PurchaseKey.isSameKey(purchaseKey, key)
                    && (verifyResult.isUnknown() || verifyResult.isException())) {
                VerificationState state = result.toPlanStatus();
                if (state != null) {
                    changed = setPlanStatus(state);
                } else {
                    deviceTokenStore.add(key.planId, key.purchaseToken);
                    applyPlanData(null, false);
                    changed = true;
                }
                if (fetched != null) {
                    PlanFetcher.ActiveSubscriptions details = fetched.subscriptions;
                    if (details != null) {
                        changed |= applyVerification(details.subscription);
                        VpnPlans plans = fetched.changedPlans;
                        if (plans != null) {
                            changed |= updateDevicePlan(plans);
                        }
                        PaymentsManager.PlanState subscription = PlanFetcher.ActiveSubscriptions.getPlan(details);
                        planStore.update(deviceKey, details.count, subscription != null,
                                PaymentsManager.PlanState.isOnHold(subscription), PaymentsManager.PlanState.isPlanActive(subscription));
                        setVpnStatus(details.count);
                        planStateStore.checkTimeout(fetched.timestamp, details.count);
                    }
                }
                if (changed) {
                    requestNotificationUpdate();
                }
            } else {
                changed = false;
            }
            // notify is the inverse of changed: if listeners were just notified, an immediate
            // Verified from the follow-up does not notify them again.
            if (pendingVerify) {
                pendingVerify = false;
                verifyCurrentPlan(!changed);
            }
        }
    }

    /**
     * Applies plans that came without subscription details. If the subscription's plan id is
     * missing from plans, nothing is applied. If the product object is new, it replaces the
     * subscription's product, and changed stays true only if the state's ready flag flips.
     * Otherwise device plans are applied. Example: with no subscription, applyPlans is true and
     * changed false, so listeners hear only if updateDevicePlan returns true.
     */
    private void applyDevicePlans(VpnPlans plans) {
        PaymentsManager.PlanState current = subscriptionPlan;
        boolean applyPlans = false;
        boolean changed = true;
        if (current != null) {
            SeldeVo plan = plans.findPlan(current.getPlanId());
            if (plan == null) {
                changed = false;
            } else if (plan != subscriptionPlan.getProduct()) {
                subscriptionPlan = subscriptionPlan.withProduct(plan);
                VpnStateHolder.State state = planStore.getState();
                applyPlans = true;
                if (state != null) {
                    boolean includesVpn = PaymentsManager.PlanState.isPlanActive(subscriptionPlan);
                    if (state.ready != includesVpn) {
                        planStore.update(state.planKey, state.level, state.connected, state.paused, includesVpn);
                    } else {
                        changed = false;
                    }
                } else {
                    changed = false;
                }
            } else {
                applyPlans = true;
                changed = false;
            }
        } else {
            applyPlans = true;
            changed = false;
        }
        // Inside the ternary, | keeps updateDevicePlan running even when changed is already true.
        if (applyPlans ? changed | updateDevicePlan(plans) : changed) {
            requestNotificationUpdate();
        }
    }

    /**
     * Creates the instance only on the main thread. Another thread posts a creation call to the
     * main looper and waits on lock. The wait releases the monitor so the main thread can enter,
     * and notifyAll wakes the waiter. Interrupts are swallowed and the loop keeps waiting.
     */
    public static VpnManager getInstance() {
        VpnManager result;
        synchronized (lock) {
            if (instance == null) {
                if (Clock.isMainThread()) {
                    instance = new VpnManager();
                    lock.notifyAll();
                } else {
                    MainThread.getInstance().getHandler().post(VpnManager::getInstance);
                    while (instance == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // keep waiting for the main thread to create the instance
                        }
                    }
                }
            }
            result = instance;
        }
        return result;
    }

    /**
     * Rebuilds the session at startup. An hsd flag moves session data from SecureStorage into
     * GoogleAccountHelper, and commit() writes the removal synchronously. When
     * CountryManager.isAvailable(), a cached Samsung session wins over a restored Google one,
     * which is then signed out. A restored session cancels the sign-in notifications and seeds
     * planStore from the stored VPN status and the subscription. With no session, plan state and
     * VPN status are cleared.
     */
    private void restoreState() {
        if (prefs.contains("hsd")) {
            if (prefs.getInt("hsd", 0) != 0) {
                String sessionData = SecureStorage.getInstance().getValue("CSServerApiManager_data");
                if (sessionData != null) {
                    GoogleAccountHelper.saveSessionData(sessionData);
                }
            }
            prefs.edit().remove("hsd").commit();
        }

        if (CountryManager.isAvailable()) {
            SessionInfo googleSession = GoogleAccountHelper.restoreSession();
            session = SamsungAccountClient.getCachedClientData();
            if (session != null) {
                if (googleSession != null) {
                    GoogleAccountHelper.signOut();
                }
            } else {
                session = googleSession;
            }
        }

        Preferences.getInstance().put(PrefKey.SignedIn, session != null ? session.user.getAccountType().name() : null);

        if (session != null) {
            cancelPlanChangeAlert();
            cancelNoSubscriptionAlert();
            cancelOnHoldAlert();
            PlanKey key = session.key;
            int level = getVpnState();
            PaymentsManager.PlanState current = subscriptionPlan;
            planStore.set(key, level, current != null, PaymentsManager.PlanState.isOnHold(current),
                    PaymentsManager.PlanState.isPlanActive(subscriptionPlan));
        } else {
            clearPlanState();
            clearVpnStatus();
        }
    }

    /**
     * True only for the key of the signed-in session.
     */
    private boolean isCurrentToken(PlanKey key) {
        SessionInfo current = session;
        return current != null && PlanKey.isSameKey(current.key, key);
    }

    private static void dispatchTokenEvent(PlanKey key, int revision) {
        getInstance().handleTokenEvent(key, revision);
    }

    private static void dispatchServerError(VpnType type, String token, int code) {
        getInstance().handleServerError(type, token, code);
    }

    /**
     * Reads back the value written by setVpnStatus, cast to int.
     */
    private static int getVpnState() {
        return (int) SettingsFacade.getSettings().subscriptionsChecksum.getValue();
    }

    private static void logDebug(String msg) {
        ResponseUtils.onRetry(msg);
    }

    /**
     * Dispatches onPlanChanged to every registered PlanListener through planListeners.
     */
    private void requestNotificationUpdate() {
        planListeners.dispatch();
    }

    private boolean hasPendingPlan() {
        return false;
    }

    /**
     * Applies a successful registration. It cancels the sign-in notifications, stores the new
     * session and its client data, and applies the fetched subscription and plans. planStore is
     * then set from scratch with set rather than update. Finally, verification of any pending
     * purchase restarts from Unknown.
     */
    private void onRegistered(RegisterSaIdTokenTask.RegisterResult result, PlanFetcher.ActiveSubscriptions details, VpnPlans plans) {
        cancelPlanChangeAlert();
        cancelNoSubscriptionAlert();
        cancelOnHoldAlert();
        setSession(new SessionInfo(result.deviceKey, result.userInfo));
        SamsungAccountClient.saveClientData(session);
        applyVerification(details.subscription);
        if (plans != null) {
            updateDevicePlan(plans);
        }
        PaymentsManager.PlanState subscription = PlanFetcher.ActiveSubscriptions.getPlan(details);
        planStore.set(result.deviceKey, details.count, subscription != null,
                PaymentsManager.PlanState.isOnHold(subscription), PaymentsManager.PlanState.isPlanActive(subscription));
        setVpnStatus(details.count);
        setUnknownPlanStatus();
        verifyCurrentPlan(false);
        requestNotificationUpdate();
    }

    /**
     * Each cancel method removes a notification by id: 37 is the account hold notification, 39 the
     * device limit, 36 the plan activation, 35 the invalid token and 38 the no-subscription
     * notification.
     */
    public static void cancelVerifyAlert() {
        NotificationHelper.getInstance().cancelTagged(null, 37);
    }

    public static void cancelOnHoldAlert() {
        NotificationHelper.getInstance().cancelTagged(null, 39);
    }

    public static void cancelActivatedAlert() {
        NotificationHelper.getInstance().cancelTagged(null, 36);
    }

    public static void cancelPlanChangeAlert() {
        NotificationHelper.getInstance().cancelTagged(null, 35);
    }

    /**
     * Drops extras from devicePlan through updateDevicePlan, so removed ids also lose their cached
     * files.
     */
    private void resetDevicePlan() {
        updateDevicePlan(devicePlan.withoutExtraPlan());
    }

    public static void cancelNoSubscriptionAlert() {
        NotificationHelper.getInstance().cancelTagged(null, 38);
    }

    private void setUnknownPlanStatus() {
        setPlanStatus(VerificationState.Unknown);
    }

    /**
     * Resets the subscription with its refresh timer, the extra plans and the verification
     * together; clearSession uses it when the session ends.
     */
    private void clearPlanState() {
        applyVerification(null);
        resetDevicePlan();
        setUnknownPlanStatus();
    }

    private static void clearVpnStatus() {
        setVpnStatus(0);
    }

    /**
     * Runs the login of the session's account type again. A Google account adds this manager as a
     * sign-in listener, and a Samsung account refreshes its client data with force passed on.
     */
    public void refreshSession(boolean force) {
        SessionInfo current = session;
        if (current != null) {
            current.user.getAccountType().logIn(this, force);
        }
    }

    /**
     * Starts or joins a restore for a signed-in Samsung session that has no subscription, and
     * returns true when the callback was attached. Otherwise it returns false and the callback is
     * never called. The outcome arrives in onGaRegistered.
     */
    public boolean restoreWithGaIdToken(String token, PlanMigration.MigrateCallback callback) {
        if (CountryManager.isAvailable()) {
            SessionInfo current = session;
            if (current != null && current.user.getAccountType().isSamsung() && subscriptionPlan == null) {
                logDebug("GA ID token received");
                PlanMigration.MigrateTask task = restoreTask;
                if (task == null) {
                    restoreTask = new PlanMigration.MigrateTask(session.key, token, callback);
                    restoreTask.execute();
                } else {
                    task.callbacks.add(callback);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Purchases listed in deviceTokenStore are ignored, while a null purchase always passes, so a
     * purchase that has vanished is recorded.
     */
    void applyPurchase(ProductState.ProductDetails purchase) {
        if (purchase == null || !deviceTokenStore.contains(purchase.getToken(), purchase.getPeriodText())) {
            applyPlanData(purchase, true);
        }
    }

    public VpnStateHolder getVpnStatusStore() {
        return planStore;
    }

    FileCache getPlanFileStore() {
        return tokenStore;
    }

    /**
     * Null when there is no purchase key.
     */
    public PlanSnapshot getPlanSnapshot() {
        return PlanSnapshot.takeSnapshot(this);
    }

    public PlanInfo getCurrentPlanInfo() {
        PaymentsManager.PlanState current = subscriptionPlan;
        return current != null ? buildPlanInfo(current, lastPurchaseKey) : null;
    }

    PaymentsManager.PlanState getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public UserInfo getSessionUser() {
        SessionInfo current = session;
        return current != null ? current.user : null;
    }

    VpnPlans getDevicePlan() {
        return devicePlan;
    }

    /**
     * Completion of the migration to a Samsung account. A stale task fails its callbacks with
     * UnspecifiedError. For the current task, the result becomes a failure if the session is not
     * Google or its key changed. Token info in the result switches the session to that account
     * under the same device key and signs out of Google. The status is logged and passed to each
     * callback, and the callbacks are then cleared.
     */
    void onRegisterPurchaseResult(AccountMigrator.MigrateTask task, AccountMigrator.MigrateResult result) {
        if (migrateTask != task) {
            for (AccountMigrator.MigrateCallback callback : task.callbacks) {
                callback.onResult(AccountMigrator.MigrateStatus.UnspecifiedError);
            }
        } else {
            migrateTask = null;
            SessionInfo current = session;
            if (current != null && current.user.getAccountType().isGoogle()) {
                if (!PlanKey.isSameKey(task.account, session.key)) {
                    result = AccountMigrator.MigrateResult.failure(AccountMigrator.MigrateStatus.InvalidDeviceToken);
                }
            } else {
                result = AccountMigrator.MigrateResult.failure(AccountMigrator.MigrateStatus.UnspecifiedError);
            }
            if (result.tokenInfo != null) {
                GoogleAccountHelper.signOut();
                setSession(new SessionInfo(task.account, result.tokenInfo));
                SamsungAccountClient.saveClientData(session);
                requestNotificationUpdate();
            }
            Analytics.logEvent(AnalyticsEvent.MIGRATE_FROM_DELUXE_PLUS, result.status.name());
            for (AccountMigrator.MigrateCallback callback : task.callbacks) {
                callback.onResult(result.status);
            }
        }
        task.callbacks.clear();
    }

    public void update() {}

    /**
     * Does nothing when signed out. Otherwise it clears the VPN status, the state and its backoff,
     * then the session, both account sign-ins and the plan state, and notifies listeners.
     */
    public void clearSession() {
        if (isLoggedIn()) {
            clearVpnStatus();
            planStore.clear();
            planStateStore.reset();
            setSession(null);
            GoogleAccountHelper.signOut();
            SamsungAccountClient.saveClientData(null);
            clearPlanState();
            requestNotificationUpdate();
        }
    }

    /**
     * Starts a fetch when none is running, using a request built from the current connection.
     * During a running fetch, a forced request sets fetchPending so one more fetch follows; a
     * plain request is dropped.
     */
    public void scheduleFetch(boolean forceUpdate) {
        if (fetchTask == null) {
            fetchTask = new FetchSubscriptionTask(PlanFetcher.FetchRequest.fromConnection(this));
            fetchTask.execute();
        } else {
            fetchPending = forceUpdate | fetchPending;
        }
    }

    /**
     * Makes sure a fetch is running and attaches the callback, which is dispatched no earlier than
     * delay ms from now. Returns false only if no task exists after scheduleFetch.
     */
    public boolean fetchSubscription(FetchCallback callback, long delay) {
        scheduleFetch(false);
        FetchSubscriptionTask task = fetchTask;
        if (task != null) {
            task.addCallback(callback, delay);
            return true;
        }
        return false;
    }

    /**
     * Verifies only while the state is Unknown or Exception, a purchase key exists and a session
     * exists. If the current subscription already comes from this purchase, it is marked Verified
     * without a server call. Otherwise a single VerifyPurchaseTask runs, and a call made during it
     * sets pendingVerify.
     */
    public void verifyCurrentPlan(boolean notify) {
        if ((verifyResult.isUnknown() || verifyResult.isException()) && purchaseKey != null && isLoggedIn()) {
            PaymentsManager.PlanState current = subscriptionPlan;
            if (current != null && purchaseKey.matchesSubscription(current)) {
                if (setPlanStatus(VerificationState.Verified) && notify) {
                    requestNotificationUpdate();
                }
            } else if (verifyTask == null) {
                verifyTask = new VerifyPurchaseTask(PlanFetcher.FetchRequest.fromConnection(this), purchaseKey);
                verifyTask.execute();
            } else {
                pendingVerify = true;
            }
        }
    }

    /**
     * Completion of a restore, with the same stale-task and session checks as
     * onRegisterPurchaseResult but for Samsung sessions. On success a fetch is started to pick up
     * the restored subscription. The error name is logged and passed to each callback.
     */
    void onGaRegistered(PlanMigration.MigrateTask task, PlanMigration.MigrateResult result) {
        if (restoreTask != task) {
            for (PlanMigration.MigrateCallback callback : task.callbacks) {
                callback.onResult(PlanMigration.MigrateError.UnspecifiedError);
            }
        } else {
            restoreTask = null;
            SessionInfo current = session;
            if (current != null && current.user.getAccountType().isSamsung()) {
                if (!PlanKey.isSameKey(task.token, session.key)) {
                    result = PlanMigration.MigrateResult.failure(PlanMigration.MigrateError.InvalidDeviceToken);
                }
            } else {
                result = PlanMigration.MigrateResult.failure(PlanMigration.MigrateError.UnspecifiedError);
            }
            if (result.error.isSuccess()) {
                scheduleFetch(false);
            }
            Analytics.logEvent(AnalyticsEvent.RESTORE_DELUXE_PLUS, result.error.name());
            for (PlanMigration.MigrateCallback callback : task.callbacks) {
                callback.onResult(result.error);
            }
        }
        task.callbacks.clear();
    }

    /**
     * Notifies listeners only when the session's account type and picture URL equal the reported
     * ones.
     */
    public void onAccountChanged(AccountType type, String pictureUrl) {
        SessionInfo current = session;
        if (current != null && current.user.getAccountType() == type && StringUtils.equals(session.user.getPictureUrl(), pictureUrl)) {
            requestNotificationUpdate();
        }
    }

    public boolean hasSubscriptionPlan() {
        return subscriptionPlan != null;
    }

    public boolean hasServerPlans() {
        return devicePlan.isFromServer();
    }

    boolean isSameStoredPlan(String planId, String purchaseToken) {
        return deviceTokenStore.contains(planId, purchaseToken);
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    public boolean isCurrentSubscription(String id) {
        PaymentsManager.PlanState current = subscriptionPlan;
        return current != null && StringUtils.equals(id, current.getPlanId());
    }

    public boolean isSubscriptionOnHold() {
        return PaymentsManager.PlanState.isOnHold(subscriptionPlan);
    }

    /**
     * Starts or joins a migration for a signed-in Google session; otherwise it returns false and
     * never calls back.
     */
    public boolean migrateWithSaIdToken(String token, UserInfo userInfo, AccountMigrator.MigrateCallback callback) {
        if (CountryManager.isAvailable()) {
            SessionInfo current = session;
            if (current != null && current.user.getAccountType().isGoogle()) {
                logDebug("SA ID token received");
                AccountMigrator.MigrateTask task = migrateTask;
                if (task == null) {
                    migrateTask = new AccountMigrator.MigrateTask(session.key, token, userInfo, callback);
                    migrateTask.execute();
                } else {
                    task.callbacks.add(callback);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Registers this device with a Samsung ID token. If already signed in, it reports
     * onError(null), the same value a successful registration delivers. An unavailable country
     * selector reports an exception. A registration already running takes the callback instead of
     * a new one starting.
     */
    public void registerWithSaIdToken(String token, UserInfo userInfo, ErrorCallback callback) {
        if (isLoggedIn()) {
            callback.onError(null);
            return;
        }
        if (!CountryManager.isAvailable()) {
            callback.onError(new Exception("Country selector is disabled"));
            return;
        }
        logDebug("SA ID token received");
        RegisterSaIdTokenTask task = registerTask;
        if (task == null) {
            registerTask = new RegisterSaIdTokenTask(PlanFetcher.FetchRequest.fromConnection(this), token, userInfo, callback);
            registerTask.execute();
        } else {
            task.callbacks.add(callback);
        }
    }

    public void removePlanListener(PlanListener listener) {
        planListeners.remove(listener);
    }

    /**
     * Listeners are stored wrapped in PlanListenerTask.
     */
    public void addPlanListener(PlanListener listener) {
        planListeners.add(new PlanListenerTask(listener));
    }

    public void removeRegisterCallback(ErrorCallback callback) {
        RegisterSaIdTokenTask task = registerTask;
        if (task != null) {
            task.callbacks.remove(callback);
        }
    }

    /**
     * Attaches only to a verification in progress, and returns false when there is none to report.
     */
    public boolean addVerifyCallback(VerifyCallback callback, long delay) {
        if (purchaseKey != null && isLoggedIn() && verifyTask != null && (verifyResult.isUnknown() || verifyResult.isException())) {
            verifyTask.addCallback(callback, delay);
            return true;
        }
        return false;
    }

    public void removeFetchCallback(FetchCallback callback) {
        FetchSubscriptionTask task = fetchTask;
        if (task != null) {
            task.listeners.remove(callback);
        }
    }

    public void removeVerifyCallback(VerifyCallback callback) {
        VerifyPurchaseTask task = verifyTask;
        if (task != null) {
            task.timers.remove(callback);
        }
    }

    public void removeMigrateCallback(AccountMigrator.MigrateCallback callback) {
        AccountMigrator.MigrateTask task = migrateTask;
        if (task != null) {
            task.callbacks.remove(callback);
        }
    }

    public void removeRestoreCallback(PlanMigration.MigrateCallback callback) {
        PlanMigration.MigrateTask task = restoreTask;
        if (task != null) {
            task.callbacks.remove(callback);
        }
    }

    /**
     * Tries a local migration of devicePlan. null means only the server can provide the plans, so
     * a fetch is scheduled. A new object is applied, and the same object means nothing changed.
     */
    void refreshDevicePlan() {
        VpnPlans migrated = devicePlan.migrate();
        if (migrated == null) {
            scheduleFetch(false);
        } else if (migrated != devicePlan && updateDevicePlan(migrated)) {
            requestNotificationUpdate();
        }
    }

    /**
     * Handles updated user info from an account provider; other account types are ignored. The
     * same account (type and sub id) with a changed name, email or picture replaces the user. The
     * old profile URL is kept when the new info has none, and Samsung client data is saved. A null
     * or different account ends the session, with a warning first if a subscription exists.
     */
    public void onSessionUpdate(AccountType type, UserInfo info) {
        SessionInfo current = session;
        if (current != null && current.user.getAccountType() == type) {
            if (info != null && session.user.isSameAccount(info)) {
                if (!session.user.isSameUser(info)) {
                    UserInfo merged = info.profileUrl == null && session.user.profileUrl != null
                            ? info.withProfileUrl(session.user.profileUrl) : info;
                    setSession(new SessionInfo(session.key, merged));
                    if (type.isSamsung()) {
                        SamsungAccountClient.saveClientData(session);
                    }
                    requestNotificationUpdate();
                }
            } else {
                if (subscriptionPlan != null) {
                    showInvalidTokenNotification(session.user.getAccountType());
                }
                clearSession();
            }
        }
    }

    /**
     * Identifies a store purchase by plan id, token and package. Written as version 2; version 1
     * strings held only a token.
     */
    private static class PurchaseKey {
        final String planId;
        final String purchaseToken;
        final String packageName;

        private PurchaseKey(String planId, String purchaseToken, String packageName) {
            this.planId = planId;
            this.purchaseToken = purchaseToken;
            this.packageName = packageName;
        }

        /**
         * Takes the purchase's getToken, getPeriodText and getPriceText values as plan id, token
         * and package, in that order, as PlanIdentity does.
         */
        static PurchaseKey fromPurchase(ProductState.ProductDetails purchase) {
            return purchase != null ? new PurchaseKey(purchase.getToken(), purchase.getPeriodText(), purchase.getPriceText()) : null;
        }

        /**
         * Null-safe: two nulls count as the same key, and a single null does not match.
         */
        static boolean isSameKey(PurchaseKey a, PurchaseKey b) {
            return a == b || a != null && a.equalsKey(b);
        }

        static boolean matchesKey(PurchaseKey key, String planId, String purchaseToken, String packageName) {
            return key != null && StringUtils.equals(key.planId, planId) && StringUtils.equals(key.purchaseToken, purchaseToken)
                    && StringUtils.equals(key.packageName, packageName);
        }

        /**
         * Accepts version 1 with exactly 2 tokens, filling in the low product id and this package.
         * Also accepts version 2 with exactly 4 tokens, read as plan id, token and package after
         * the version token. Anything else returns null.
         */
        static PurchaseKey parseKey(String s) {
            List<String> tokens = StringUtils.split(s);
            String planId;
            String purchaseToken;
            String packageName;
            if (StringUtils.isVersion1(tokens) && tokens.size() == 2) {
                planId = SubscriptionProduct.PRODUCT_ID_LOW;
                purchaseToken = tokens.get(1);
                packageName = Clock.getPackageName();
            } else {
                if (!StringUtils.isVersion2(tokens) || tokens.size() != 4) {
                    return null;
                }
                planId = tokens.get(1);
                purchaseToken = tokens.get(2);
                packageName = tokens.get(3);
            }
            return new PurchaseKey(planId, purchaseToken, packageName);
        }

        boolean matchesSubscription(PaymentsManager.PlanState subscription) {
            return subscription.matchesSource(planId, purchaseToken, packageName);
        }

        boolean equalsKey(PurchaseKey other) {
            if (other == null) {
                return false;
            }
            if (this == other) {
                return true;
            }
            return StringUtils.equals(planId, other.planId) && StringUtils.equals(purchaseToken, other.purchaseToken)
                    && StringUtils.equals(packageName, other.packageName);
        }

        String toKeyString() {
            return StringUtils.serializeVersioned(2, planId, purchaseToken, packageName);
        }
    }

    /**
     * Outcome produced by VerifyPurchaseTask and also read from old ps values. Invalid is the only
     * value toPlanStatus maps to null, and callers treat that as a purchase to ignore.
     */
    private enum VerifyResult {
        Unknown,
        Exception,
        Invalid,
        FromAnotherGoogleAccount,
        HasAnotherPurchase,
        Verified,
        FromAnotherSamsungAccount;

        /**
         * Returns Unknown for any name parseEnum cannot match.
         */
        static VerifyResult fromName(String name) {
            VerifyResult result = (VerifyResult) StringUtils.parseEnum(name, VerifyResult.class);
            return result == null ? Unknown : result;
        }

        VerificationState toPlanStatus() {
            switch (this) {
                case Unknown:
                    return VerificationState.Unknown;
                case Exception:
                    return VerificationState.Exception;
                case FromAnotherGoogleAccount:
                    return VerificationState.FromAnotherGoogleAccount;
                case HasAnotherPurchase:
                    return VerificationState.HasAnotherPurchase;
                case Verified:
                    return VerificationState.Verified;
                case FromAnotherSamsungAccount:
                    return VerificationState.FromAnotherSamsungAccount;
                default:
                    return null;
            }
        }
    }

    /**
     * Registers the device with a Samsung ID token and then fetches plans for the new device
     * token, both in the background with retries. On any failure, error is set and both results
     * are cleared, so handleRegisterResult sees either an error or complete data. onPostExecute
     * hands the task to the main thread.
     */
    static class RegisterSaIdTokenTask extends AsyncTask<Void, Void, Void> {
        private Exception error;
        private RegisterResult registerResult;
        private PlanFetcher.FetchResult dataResponse;
        private final List<ErrorCallback> callbacks = new ArrayList<>();
        private final PlanFetcher.FetchRequest request;
        private final String token;
        private final UserInfo userInfo;

        RegisterSaIdTokenTask(PlanFetcher.FetchRequest request, String token, UserInfo userInfo, ErrorCallback callback) {
            this.request = request;
            this.token = token;
            this.userInfo = userInfo;
            callbacks.add(callback);
        }

        /**
         * Sends register_device with the URL-encoded token and a 20 s timeout. On 200 it reads a
         * JSON object: the first device_token builds the key for the request's cluster. token_info
         * is parsed only when no user info was passed in. profile_url or user_profile_url, last
         * one wins, is attached afterwards. A missing key or user info throws. Other codes throw
         * HTTPException, with the parsed message when there is a body.
         */
        private static RegisterResult requestRegisterDevice(PlanFetcher.FetchRequest request, String token, UserInfo existingInfo) throws IOException {
            ServerConnection.Request req = ServerConnection.open("/register_device?sa_id_token=" + URLEncoder.encode(token, "UTF-8"), 20000L);
            request.authorize(req);
            ServerConnection.Response resp = req.connect().getResponse();
            VpnType vpnType = request.cluster;
            int code = resp.getStatusCode();
            if (code == 200) {
                resp.requireJson();
                JsonReader reader = new JsonReader(new StringReader(HttpUtils.readBody(resp)));
                PlanKey key;
                UserInfo info;
                String profileUrl;
                try {
                    reader.beginObject();
                    key = null;
                    info = existingInfo;
                    profileUrl = null;
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (key == null && "device_token".equals(name)) {
                            String deviceToken = JSONUtils.readString(reader);
                            // An empty token is an error rather than a missing field, so parsing
                            // stops at once.
                            if (StringUtils.isEmpty(deviceToken)) {
                                throw new IOException("Empty device token from server");
                            }
                            key = new PlanKey(vpnType, deviceToken);
                            continue;
                        }
                        if (info == null && "token_info".equals(name)) {
                            info = UserInfo.parseUserInfo(reader);
                            continue;
                        }
                        if (!"user_profile_url".equals(name) && !"profile_url".equals(name)) {
                            reader.skipValue();
                            continue;
                        }
                        profileUrl = JSONUtils.readString(reader);
                    }
                    reader.endObject();
                } finally {
                    IoUtils.close(reader);
                }
                if (key == null || info == null) {
                    throw new IOException("No device token or user info from server");
                }
                UserInfo finalInfo = profileUrl != null ? info.withProfileUrl(profileUrl) : info;
                return new RegisterResult(key, finalInfo);
            }
            if (resp.hasBody()) {
                String body = HttpUtils.readBody(resp);
                throw new ServerConnection.HTTPException(code, ResponseUtils.parseErrorMessage(body));
            }
            throw new ServerConnection.HTTPException(code);
        }

        private void register() throws IOException {
            registerResult = requestRegisterDevice(request, token, userInfo);
        }

        private void fetchData(PlanFetcher.FetchRequest dataRequest) throws IOException {
            dataResponse = PlanFetcher.fetchPlans(dataRequest);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ResponseUtils.callWithRetries(this::register);
                RegisterResult result = registerResult;
                if (result == null) {
                    throw new IOException("doInBackground() : registerResult == null");
                }
                // The new device token is set only for the data fetch and cleared in finally, even
                // when the fetch fails.
                TurboClient.setDeviceToken(result.deviceKey);
                try {
                    // Data request aimed at the plan id of the new device key.
                    PlanFetcher.FetchRequest dataRequest = request.withToken(registerResult.deviceKey.planId);
                    ResponseUtils.callWithRetries(() -> fetchData(dataRequest));
                    PlanFetcher.FetchResult data = dataResponse;
                    if (data == null) {
                        throw new IOException("doInBackground() : dataResponse == null");
                    }
                    if (data.subscriptions == null) {
                        throw new IOException("doInBackground() : dataResponse.subDetailsResponse == null");
                    }
                } finally {
                    TurboClient.setDeviceToken(null);
                }
            } catch (Exception e) {
                logDebug("RegisterSaIdTokenTask : " + e);
                error = e;
                // Clearing both results makes a partial success count as a failure.
                dataResponse = null;
                registerResult = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            getInstance().handleRegisterResult(this);
        }

        private static class RegisterResult {
            final PlanKey deviceKey;
            final UserInfo userInfo;

            RegisterResult(PlanKey deviceKey, UserInfo userInfo) {
                this.deviceKey = deviceKey;
                this.userInfo = userInfo;
            }
        }
    }

    /**
     * Stored as a version 1 list of the key and user strings. parseSession needs exactly 3 tokens
     * and valid key and user parts.
     */
    public static class SessionInfo implements StringUtils.Serializer {
        public final PlanKey key;
        public final UserInfo user;

        public SessionInfo(PlanKey key, UserInfo user) {
            this.key = key;
            this.user = user;
        }

        public static SessionInfo parseSession(String s) {
            List<String> tokens = StringUtils.split(s);
            if (StringUtils.isVersion1(tokens) && tokens.size() == 3) {
                PlanKey key = PlanKey.parse(tokens.get(1));
                UserInfo user = UserInfo.parseUserString(tokens.get(2));
                if (key != null && user != null) {
                    return new SessionInfo(key, user);
                }
            }
            return null;
        }

        @Override
        public String serialize() {
            return StringUtils.serializeVersioned(1, key.serialize(), user.serialize());
        }
    }

    /**
     * One-shot uptime timer that requests a fetch when the subscription's time runs out.
     * scheduledAt holds the expiry it was armed for, so repeated results with the same expiry
     * leave the running timer alone.
     */
    static class RefreshTimer {
        private long scheduledAt;
        private final TimerFactory.TimerHolder timer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
        private final TimerFactory.TimerCallback callback = this::fireRefresh;

        private RefreshTimer() {}

        /**
         * Clears the timer before asking for a fetch, so the fetch result can arm it again.
         */
        private void fireRefresh() {
            resetTimer();
            getInstance().scheduleFetch(false);
        }

        void resetTimer() {
            scheduledAt = 0L;
            timer.release();
        }

        /**
         * Arms only when delay is not negative and smaller than expiry. Example: expiry 500000
         * with delay 30000 arms a 30 s timer, while delay -1, or delay 0 with expiry 0, resets
         * instead. A changed expiry restarts the timer with the new delay.
         */
        void scheduleTimer(long expiry, long delay) {
            if (delay >= 0L && expiry > delay) {
                if (scheduledAt != expiry) {
                    scheduledAt = expiry;
                    if (!timer.isActive()) {
                        timer.createTimer();
                    }
                    timer.start(delay, callback);
                }
            } else {
                resetTimer();
            }
        }
    }

    /**
     * Immutable user profile; withProfileUrl returns a copy. isSameAccount compares account type
     * and sub id, while isSameUser compares the displayed fields.
     */
    public static class UserInfo implements StringUtils.Serializer {
        private final AccountType accountType;
        private final String subId;
        private final String email;
        private final String name;
        private final String pictureUrl;
        private final String profileUrl;

        public UserInfo(AccountType accountType, String subId, String email, String name, String pictureUrl) {
            this(accountType, subId, email, name, pictureUrl, null);
        }

        private UserInfo(AccountType accountType, String subId, String email, String name, String pictureUrl, String profileUrl) {
            this.accountType = accountType;
            this.subId = subId;
            this.email = email;
            this.name = name;
            this.pictureUrl = pictureUrl;
            this.profileUrl = profileUrl;
        }

        /**
         * Returns the first non-empty full name, else given and family names joined by a space,
         * else whichever one exists. Example: empty full name with given "A" and family "B" gives
         * "A B"; only "A" gives "A"; all empty gives null.
         */
        public static String joinNames(String fullName, String givenName, String familyName) {
            String name = StringUtils.nullIfEmpty(fullName);
            if (name != null) {
                return name;
            }
            String given = StringUtils.nullIfEmpty(givenName);
            String family = StringUtils.nullIfEmpty(familyName);
            if (given != null && family != null) {
                return given + " " + family;
            }
            return given == null ? family : given;
        }

        /**
         * Reads a token_info object and skips unknown keys. The account type is always Samsung. A
         * missing sub, email or name is passed to logMissingField and not rejected.
         */
        public static UserInfo parseUserInfo(JsonReader reader) throws IOException {
            reader.beginObject();
            String name = null;
            String given = null;
            String family = null;
            String subId = null;
            String email = null;
            String pictureUrl = null;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("sub".equals(key)) {
                    subId = JSONUtils.readString(reader);
                } else if ("email".equals(key)) {
                    email = JSONUtils.readString(reader);
                } else if ("name".equals(key)) {
                    name = JSONUtils.readString(reader);
                } else if ("given_name".equals(key)) {
                    given = JSONUtils.readString(reader);
                } else if ("family_name".equals(key)) {
                    family = JSONUtils.readString(reader);
                } else if ("picture".equals(key)) {
                    pictureUrl = JSONUtils.readString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            String composedName = joinNames(name, given, family);
            JSONUtils.logMissingField(subId, "CSServerApiManager", "sub");
            JSONUtils.logMissingField(email, "CSServerApiManager", "email");
            JSONUtils.logMissingField(composedName, "CSServerApiManager", "name");
            return new UserInfo(AccountType.Samsung, subId, email, composedName, pictureUrl);
        }

        /**
         * Expects version 1 with exactly 7 tokens: type, sub id, email, name, picture URL and
         * profile URL, with empty strings read as null. Type, sub id, email and name are required;
         * the two URLs may be null.
         */
        public static UserInfo parseUserString(String s) {
            List<String> tokens = StringUtils.split(s);
            if (StringUtils.isVersion1(tokens) && tokens.size() == 7) {
                AccountType type = (AccountType) StringUtils.parseEnum(tokens.get(1), AccountType.class);
                String subId = StringUtils.nullIfEmpty(tokens.get(2));
                String email = StringUtils.nullIfEmpty(tokens.get(3));
                String name = StringUtils.nullIfEmpty(tokens.get(4));
                String pictureUrl = StringUtils.nullIfEmpty(tokens.get(5));
                String profileUrl = StringUtils.nullIfEmpty(tokens.get(6));
                if (type != null && subId != null && email != null && name != null) {
                    return new UserInfo(type, subId, email, name, pictureUrl, profileUrl);
                }
            }
            return null;
        }

        /**
         * Compares type, email, name and picture only; sub id and profile URL are left out, which
         * is why onSessionUpdate carries the profile URL over separately.
         */
        private boolean isSameUser(UserInfo other) {
            return accountType == other.accountType && StringUtils.equals(email, other.email)
                    && StringUtils.equals(name, other.name) && StringUtils.equals(pictureUrl, other.pictureUrl);
        }

        @Override
        public String serialize() {
            return StringUtils.serializeVersioned(1, StringUtils.nameOf(accountType), subId, email, name, pictureUrl, profileUrl);
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        /**
         * Loads the picture through the account type. If that yields nothing, Samsung accounts
         * fall back to a built-in icon while Google accounts return null.
         */
        public Drawable loadPicture(Context ctx) {
            Drawable drawable;
            if (!StringUtils.isEmpty(pictureUrl)) {
                drawable = accountType.loadIcon(pictureUrl);
            } else {
                drawable = null;
            }
            if (drawable == null && accountType.isSamsung()) {
                return DrawableHelper.getDrawable(ctx, accountType.getIconRes());
            }
            return drawable;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public AccountType getAccountType() {
            return accountType;
        }

        public String getSubId() {
            return subId;
        }

        public boolean hasProfileUrl() {
            return profileUrl != null;
        }

        public void openAccountPage(Context ctx) {
            accountType.openAccount(ctx, email, profileUrl);
        }

        public boolean isSameAccount(UserInfo other) {
            return accountType == other.accountType && StringUtils.equals(subId, other.subId);
        }

        /**
         * Returns this when the URL is unchanged, so an unchanged call gives back the same object.
         */
        public UserInfo withProfileUrl(String url) {
            if (!StringUtils.equals(profileUrl, url)) {
                return new UserInfo(accountType, subId, email, name, pictureUrl, url);
            }
            return this;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Account kinds a session can belong to; the methods dispatch to GoogleAccountHelper or
     * SamsungAccountClient.
     */
    public enum AccountType {
        Google,
        Samsung;

        private void logIn(VpnManager manager, boolean force) {
            if (isGoogle()) {
                GoogleAccountHelper.addSignInListener(manager);
            } else if (isSamsung()) {
                SamsungAccountClient.refresh(manager, force);
            }
        }

        private Drawable loadIcon(String url) {
            if (isGoogle()) {
                return GoogleAccountHelper.getInstance().loadDrawable(url);
            }
            if (isSamsung()) {
                return SamsungAccountClient.getInstance().loadIcon(url);
            }
            return null;
        }

        /**
         * Any type other than Google gets the Samsung icon.
         */
        public int getIconRes() {
            if (isGoogle()) {
                return R.drawable.dashboard_google_account_account;
            }
            return R.drawable.dashboard_samsung_account_account;
        }

        public boolean isGoogle() {
            return this == Google;
        }

        public boolean isSamsung() {
            return this == Samsung;
        }

        public void openAccount(Context ctx, String email, String profileUrl) {
            if (isGoogle()) {
                GoogleAccountHelper.openAccountChooser(ctx, email);
            } else if (isSamsung()) {
                SamsungAccountClient.openProfile(ctx, profileUrl);
            }
        }
    }

    /**
     * Adapts a PlanListener to TimerRegistry dispatch.
     */
    private static class PlanListenerTask extends ListenerTask {
        PlanListenerTask(PlanListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((PlanListener) getListener()).onPlanChanged();
        }
    }

    public interface PlanListener {
        void onPlanChanged();
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * Snapshot of a store purchase together with its canceled flag, set as !isFree(). Two
     * identities differ when only that flag flips, which is the change applyPlanData watches for.
     */
    private static class PlanIdentity {
        private final String planId;
        private final String purchaseToken;
        private final String packageName;
        private final boolean canceled;

        private PlanIdentity(ProductState.ProductDetails purchase) {
            planId = purchase.getToken();
            purchaseToken = purchase.getPeriodText();
            packageName = purchase.getPriceText();
            canceled = !purchase.isFree();
        }

        static PlanIdentity fromPurchase(ProductState.ProductDetails purchase) {
            return purchase != null ? new PlanIdentity(purchase) : null;
        }

        private boolean equalsPlan(PlanIdentity other) {
            if (this == other) {
                return true;
            }
            if (other == null) {
                return false;
            }
            return canceled == other.canceled && StringUtils.equals(planId, other.planId)
                    && StringUtils.equals(purchaseToken, other.purchaseToken) && StringUtils.equals(packageName, other.packageName);
        }

        /**
         * Null-safe: two nulls count as the same plan.
         */
        static boolean isSamePlan(PlanIdentity a, PlanIdentity b) {
            return a == b || a != null && a.equalsPlan(b);
        }
    }

    /**
     * Describes how a held subscription can be managed: the label, the action text and the target
     * openPlan uses.
     */
    public static class PlanInfo {
        private final SeldeVo plan;
        private final ManageType type;
        private final String url;
        private final PaymentsManager.PurchaseMode mode;

        public PlanInfo(SeldeVo plan, ManageType type, String url, PaymentsManager.PurchaseMode mode) {
            this.plan = plan;
            this.type = type;
            this.url = url;
            this.mode = mode;
        }

        public static boolean samePlanInfo(PlanInfo a, PlanInfo b) {
            return a == b || a != null && b != null && SeldeVo.isSamePlan(a.plan, b.plan) && a.type == b.type
                    && StringUtils.equals(a.url, b.url) && a.mode == b.mode;
        }

        /**
         * The known-token and other-package cases get a more-info label, and the unknown-token
         * case gets the wrong-account button. Other shows a renew label only when it has a URL,
         * and null otherwise.
         */
        public String getLabel(Context ctx) {
            switch (type) {
                case GPMyPackageKnownToken:
                case GPAnotherPackage:
                    return ctx.getString(R.string.v2_common_symbol_moreinfo);
                case GPMyPackageUnknownToken:
                    return ctx.getString(R.string.account_hold_renew_incorrect_account_button);
                default:
                    return !StringUtils.isEmpty(url) ? ctx.getString(R.string.account_hold_renew_account_button) : null;
            }
        }

        public String getActionText(Context ctx) {
            return ctx.getString(type.isGooglePlay()
                    ? R.string.notification_manage_plan_button
                    : R.string.notification_account_hold_message);
        }

        public String getDescription(Context ctx) {
            return ctx.getString(R.string.notification_account_hold_renew_description);
        }

        public Drawable getIcon() {
            SeldeVo current = plan;
            return current != null ? current.getIconDrawable() : null;
        }

        /**
         * Known-token and other-package purchases open the store's subscriptions page. The rest
         * open the URL in the given mode, and nothing happens without a URL.
         */
        public void openPlan(Context ctx) {
            ManageType current = type;
            if (current != ManageType.GPMyPackageKnownToken && current != ManageType.GPAnotherPackage) {
                if (!StringUtils.isEmpty(url)) {
                    ManageUrlOpener.openManageUrl(ctx, url, mode);
                }
            } else {
                PurchaseDialogs.openSubscriptionsPage(ctx);
            }
        }
    }

    /**
     * Process-wide record of the last forwarded server error. shouldNotify is synchronized because
     * forwardServerError can run on any thread.
     */
    private static class NotifyThrottle {
        private static NotifyThrottle instance;
        private VpnType type;
        private String token;
        private int code;
        private long timestamp;

        /**
         * Drops a repeat of the same type, token and code within 1000 ms of the last accepted one.
         * Example: accepted at 5000, the same error at 5600 is dropped, and at 6000 it is accepted
         * because 6000 < 6000 is false. A dropped call does not move the timestamp, so a steady
         * repeat still passes about once per second.
         */
        static synchronized boolean shouldNotify(VpnType type, String token, int code) {
            long now = SystemClock.elapsedRealtime();
            if (instance != null && instance.type == type && StringUtils.equals(instance.token, token)
                    && instance.code == code && now < instance.timestamp + 1000L) {
                return false;
            }
            if (instance == null) {
                instance = new NotifyThrottle();
            }
            instance.type = type;
            instance.token = token;
            instance.code = code;
            instance.timestamp = now;
            return true;
        }
    }

    /**
     * Codes handled by handleServerError; fromCode returns null for any other number, and that is
     * ignored.
     */
    private enum ServerErrorCode {
        InvalidDeviceToken(1),
        MissingDeviceToken(2),
        NoActiveSubscription(3),
        SubscriptionOnHold(4),
        DeviceTokenLimitReached(5);

        private final int code;

        ServerErrorCode(int code) {
            this.code = code;
        }

        static ServerErrorCode fromCode(int code) {
            for (ServerErrorCode error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }
    }

    /**
     * The work runs in onPreExecute, which AsyncTask calls on the calling thread before execute
     * returns; doInBackground does nothing.
     */
    private static class NoSubscriptionTask extends AsyncTask<Void, Void, Void> {
        private final PlanKey key;
        private final int revision;

        NoSubscriptionTask(PlanKey key, int revision) {
            this.key = key;
            this.revision = revision;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            getInstance().onNoSubscription(key, revision);
        }
    }

    /**
     * Built like NoSubscriptionTask, but calls onSubscriptionOnHold from onPreExecute.
     */
    private static class SubscriptionOnHoldTask extends AsyncTask<Void, Void, Void> {
        private final PlanKey key;
        private final int revision;

        SubscriptionOnHoldTask(PlanKey key, int revision) {
            this.key = key;
            this.revision = revision;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            getInstance().onSubscriptionOnHold(key, revision);
        }
    }

    /**
     * Read-only view of the purchase key, its verification state and the plan it refers to, taken
     * at one moment.
     */
    public static class PlanSnapshot {
        private final PurchaseKey purchaseKey;
        private final VerificationState verifyState;
        private final SeldeVo plan;

        private PlanSnapshot(PurchaseKey purchaseKey, VerificationState verifyState, SeldeVo plan) {
            this.purchaseKey = purchaseKey;
            this.verifyState = verifyState;
            this.plan = plan;
        }

        public static VerificationState getCurrentPlanState() {
            return getInstance().verifyResult;
        }

        /**
         * Uses the subscription's product when the subscription is for the purchase's plan id.
         * Otherwise it looks the id up in devicePlan, which can give a null plan.
         */
        private static PlanSnapshot takeSnapshot(VpnManager manager) {
            if (manager.purchaseKey == null) {
                return null;
            }
            String planId = manager.purchaseKey.planId;
            SeldeVo plan = manager.subscriptionPlan != null && manager.subscriptionPlan.isPlanFor(planId)
                    ? manager.subscriptionPlan.getProduct() : manager.devicePlan.getPlan(planId);
            return new PlanSnapshot(manager.purchaseKey, manager.verifyResult, plan);
        }

        public VerificationState getPlanState() {
            return verifyState;
        }

        public Drawable getPlanIcon() {
            SeldeVo current = plan;
            return current != null ? current.getIconDrawable() : null;
        }

        public String getPlanLabel() {
            SeldeVo current = plan;
            return current != null ? current.title : null;
        }

        /**
         * Uses the purchase key without a null check; takeSnapshot only builds a snapshot when a
         * key exists.
         */
        public boolean matchesPlanId(String planId) {
            return StringUtils.equals(purchaseKey.planId, planId);
        }

        boolean matchesKey(String planId, String purchaseToken, String packageName) {
            return PurchaseKey.matchesKey(purchaseKey, planId, purchaseToken, packageName);
        }
    }

    /**
     * How PlanInfo manages a subscription; isGooglePlay is true for the first three values.
     */
    public enum ManageType {
        GPMyPackageKnownToken,
        GPMyPackageUnknownToken,
        GPAnotherPackage,
        Other;

        private boolean isGooglePlay() {
            return this == GPMyPackageKnownToken || this == GPMyPackageUnknownToken || this == GPAnotherPackage;
        }
    }

    /**
     * Posts the purchase to register_subscription and classifies the answer as a VerifyResult; on
     * success it also fetches fresh subscription details. result starts as Exception, and any
     * thrown error sets it back to Exception. Callbacks are dispatched after the result is
     * applied, not before nextRunAt.
     */
    static class VerifyPurchaseTask extends AsyncTask<Void, Void, Void> {
        private PlanFetcher.FetchResult pendingResult;
        private long nextRunAt;
        private VerifyResult result = VerifyResult.Exception;
        private final TimerRegistry timers = new TimerRegistry();
        private final PlanFetcher.FetchRequest request;
        private final PurchaseKey purchaseKey;

        VerifyPurchaseTask(PlanFetcher.FetchRequest request, PurchaseKey purchaseKey) {
            this.request = request;
            this.purchaseKey = purchaseKey;
        }

        private void doVerify() throws IOException, JSONException {
            if (request.connection == null) {
                throw new IOException("doVerify() : requestContext.connection == null");
            }
            // Start time of the call, recorded as the timestamp of any pendingResult.
            long verifyStart = BackoffTimer.now();
            ServerConnection.Request req = ServerConnection.open("/register_subscription", 20000L);
            request.authorize(req);
            Writer writer = new OutputStreamWriter(req.openOutputStream(ServerConnection.HttpMethod.POST));
            writer.write(buildVerifyBody(purchaseKey.planId, purchaseKey.purchaseToken));
            IoUtils.close(writer);
            ServerConnection.Response resp = req.getResponse();
            int code = resp.getStatusCode();
            if (code == 200) {
                PlanFetcher.FetchResult fetched = PlanFetcher.fetchPlans(request.withToken(request.connection.token));
                PlanFetcher.ActiveSubscriptions details = fetched.subscriptions;
                if (details == null) {
                    throw new IOException("doVerify() : fetchedData.subDetailsResponse == null");
                }
                PlanFetcher.SubscriptionPlan data = details.subscription;
                if (data == null) {
                    result = VerifyResult.Invalid;
                } else {
                    result = data.plan.matchesSource(purchaseKey.planId, purchaseKey.purchaseToken, purchaseKey.packageName)
                            ? VerifyResult.Verified : VerifyResult.HasAnotherPurchase;
                    // Details are passed on to applyVerifyResult only when their count differs
                    // from the connection's index.
                    if (request.connection.index != fetched.subscriptions.count) {
                        pendingResult = new PlanFetcher.FetchResult(request, verifyStart, fetched.subscriptions, fetched.changedPlans);
                    }
                }
            } else if (code == 409) {
                // A 409 carries an error_code: 5 maps to FromAnotherGoogleAccount, 7 to
                // FromAnotherSamsungAccount, and anything else throws.
                checkResponse(resp);
                String body = HttpUtils.readBody(resp);
                int errorCode = parseErrorCode(body);
                if (errorCode == 5) {
                    result = VerifyResult.FromAnotherGoogleAccount;
                } else {
                    if (errorCode != 7) {
                        throw new ServerConnection.HTTPException(code, ResponseUtils.parseErrorMessage(body));
                    }
                    result = VerifyResult.FromAnotherSamsungAccount;
                }
            } else {
                // A 400 with error_code 6 means Invalid. Other 400 bodies and any other status
                // code throw, with the server message when there is a body.
                if (code != 400) {
                    if (resp.hasBody()) {
                        String body = HttpUtils.readBody(resp);
                        throw new ServerConnection.HTTPException(code, ResponseUtils.parseErrorMessage(body));
                    }
                    throw new ServerConnection.HTTPException(code);
                }
                checkResponse(resp);
                String body = HttpUtils.readBody(resp);
                if (parseErrorCode(body) != 6) {
                    throw new ServerConnection.HTTPException(code, ResponseUtils.parseErrorMessage(body));
                }
                result = VerifyResult.Invalid;
            }
        }

        private static long now() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * Returns the first error_code value, or 0 when the object has none; readInt is also given
         * 0 as its default.
         */
        private static int parseErrorCode(String body) throws IOException {
            JsonReader reader = new JsonReader(new StringReader(body));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("error_code".equals(reader.nextName())) {
                        return JSONUtils.readInt(reader, 0);
                    }
                    reader.skipValue();
                }
                reader.endObject();
                return 0;
            } finally {
                IoUtils.close(reader);
            }
        }

        /**
         * Request body with api_version 2, the plan id as subscription_id and the token as
         * purchase_token.
         */
        private static String buildVerifyBody(String planId, String purchaseToken) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("api_version", 2);
            obj.put("subscription_id", planId);
            obj.put("purchase_token", purchaseToken);
            return obj.toString();
        }

        private static void checkResponse(ServerConnection.Response resp) throws ServerConnection.ContentTypeException {
            resp.requireJson();
        }

        /**
         * Delays can only move the dispatch time later. Example: a callback added at t=1000 with
         * delay 5000 and another at t=2000 with delay 1000 leave nextRunAt at 6000.
         */
        void addCallback(VerifyCallback callback, long delay) {
            timers.add(new VerifyListenerTask(callback));
            if (delay > 0L) {
                nextRunAt = Math.max(nextRunAt, now() + delay);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ResponseUtils.callWithRetries(this::doVerify);
            } catch (Exception e) {
                logDebug("VerifyPurchaseTask : " + e);
                result = VerifyResult.Exception;
                pendingResult = null;
            }
            return null;
        }

        /**
         * The result is applied before callbacks run, so they see the updated state; if nextRunAt
         * is still ahead, they are delayed by the remainder.
         */
        @Override
        protected void onPostExecute(Void unused) {
            getInstance().applyVerifyResult(request, purchaseKey, result, pendingResult);
            long now = now();
            long runAt = nextRunAt;
            if (runAt <= now) {
                timers.dispatch();
            } else {
                timers.dispatchDelayed(runAt - now);
            }
        }
    }

    public interface VerifyCallback {
        void onComplete();
    }

    /**
     * Fetches plans and subscription details for one request snapshot. A failure leaves result
     * null, which onFetchResult treats as no data and callbacks receive as success false.
     */
    static class FetchSubscriptionTask extends AsyncTask<Void, Void, Void> {
        private PlanFetcher.FetchResult result;
        private long nextRunAt;
        private final EventDispatcher listeners = new EventDispatcher();
        private final PlanFetcher.FetchRequest request;

        FetchSubscriptionTask(PlanFetcher.FetchRequest request) {
            this.request = request;
        }

        private static long now() {
            return SystemClock.elapsedRealtime();
        }

        private void fetchSubscription() throws IOException {
            result = PlanFetcher.fetchPlans(request);
        }

        /**
         * Same rule as VerifyPurchaseTask.addCallback: the latest requested time wins.
         */
        void addCallback(FetchCallback callback, long delay) {
            listeners.add(new FetchCallbackMessage(callback));
            if (delay > 0L) {
                nextRunAt = Math.max(nextRunAt, now() + delay);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ResponseUtils.callWithRetries(this::fetchSubscription);
            } catch (Exception e) {
                logDebug("FetchSubscriptionTask : " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onFetchResult runs first so callbacks see the applied state; dispatch waits until
            // nextRunAt when that is still ahead.
            getInstance().onFetchResult(result);
            long now = now();
            // Success is passed as event 1 or 0 and decoded by FetchCallbackMessage.
            boolean success = result != null;
            long runAt = nextRunAt;
            if (runAt <= now) {
                listeners.dispatch(null, success);
            } else {
                listeners.dispatchDelayed(runAt - now, null, success);
            }
        }
    }

    public interface FetchCallback {
        void onSubscriptionChanged(boolean success);
    }

    private static class VerifyListenerTask extends ListenerTask {
        VerifyListenerTask(VerifyCallback callback) {
            super(callback);
        }

        @Override
        protected void runTask() {
            ((VerifyCallback) getListener()).onComplete();
        }
    }

    /**
     * Turns the dispatched event into a FetchCallback call; arg1 carries the success flag.
     */
    private static class FetchCallbackMessage extends MessageTask {
        FetchCallbackMessage(FetchCallback callback) {
            super(callback);
        }

        @Override
        protected boolean onMessage(int what, int arg1, int arg2, Object data) {
            ((FetchCallback) getListener()).onSubscriptionChanged(arg1 == 1);
            return true;
        }
    }
}
