/*
 * Singleton that ties the Samsung account state to the VPN session. start registers a sign-out
 * receiver and a connectivity listener, then forces a fetch. fetchAccountData clears the session
 * when not signed and asks the token fetcher for auth info when signed; in other states it can
 * mark a check pending while offline, which onNetworkChanged retries. Auth info reaches
 * checkAccountIfSigned through ClientCheckListener, which clears the session on a user-id mismatch
 * or starts a user-info task whose result applyUserInfo applies only for the same account. Session
 * data is cached in secure storage, and availability depends on the installed service version.
 */
package com.opera.max.samsungaccount;

import app.resources.ResourceIds;
import app.seldevo.AccountPhoto;
import app.seldevo.VpnManager;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.MainThread;
import com.opera.max.vpn.VpnServiceHolder;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.SecureStorage;

public class SamsungAccountClient {

    /**
     * One minute in milliseconds; the minimum gap between unforced fetches, counted from the last
     * fetch that actually started a request.
     */
    private static final long MIN_REFRESH_DELAY = 1 * 60 * 1000L;
    /**
     * Any cached service version below this makes isVersionSupported, and so isAvailable, false.
     */
    private static final long MIN_VERSION_SUPPORTED = 1100000000L;

    private static SamsungAccountClient instance;
    /**
     * -1 means not yet read. Once computed, even 0, the value is kept for the life of the process.
     */
    private static long cachedVersionCode = -1;

    interface Callback {
        void onResult(AuthInfo authInfo, ResultCode resultCode);
    }

    /**
     * Maps error-code strings from the account service to constants; SaSuccess, SaOther,
     * MaxTimeout and MaxGeneric carry no code.
     */
    enum ResultCode {
        SaSuccess(null),
        SaEssentialParameterIsEmpty("SAC_0101"),
        SaSamsungAccountDoesNotExist("SAC_0102"),
        SaCanOnlyBeCalledFromActivity("SAC_0106"),
        SaInvalidPrompt("SAC_0109"),
        SaNeedManualUpgrade("SAC_0203"),
        SaNeedVerification("SAC_0204"),
        SaClientIdNotRegistered("SAC_0205"),

        SaDisclaimerAgreementNotCompleted("SAC_0206"),

        SaNetworkNotAvailable("SAC_0301"),
        SaSslError("SAC_0302"),
        SaInternalError("SAC_0401"),
        SaAuthTokenExpired("SAC_0402"),
        SaHaveAnotherRequest("SAC_0501"),
        SaDeviceWithoutImei("SAC_0502"),
        SaIdTokenNotFound("SAC_0702"),
        SaAuthUserAuthTokenIncorrect("AUT_1094"),
        SaAuthChangedId("AUT_1302"),
        SaOther(null),

        MaxTimeout(null),
        MaxGeneric(null);

        final String errorCode;

        ResultCode(String errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * A null code returns SaOther without scanning; a code matching no constant also falls
         * through to SaOther. Example: "SAC_0301" returns SaNetworkNotAvailable.
         */
        static ResultCode fromErrorCode(String errorCode) {
            if (errorCode != null) {
                for (ResultCode rc : values()) {
                    if (StringUtils.equals(rc.errorCode, errorCode)) {
                        return rc;
                    }
                }
            }
            return SaOther;
        }

        boolean isAccountMissing() {
            return this == SaSamsungAccountDoesNotExist;
        }

        /**
         * True for exactly the six listed codes and false for every other constant, including
         * SaOther.
         */
        boolean needsUserAction() {
            switch (this) {
                case SaNeedManualUpgrade:
                case SaNeedVerification:
                case SaDisclaimerAgreementNotCompleted:
                case SaAuthTokenExpired:
                case SaAuthUserAuthTokenIncorrect:
                case SaAuthChangedId:
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            // Example: SaSslError prints "SaSslError(SAC_0302)", while SaSuccess prints just
            // "SaSuccess".
            return name() + (errorCode != null ? ("(" + errorCode + ")") : "");
        }
    }

    /**
     * Immutable result of a token request. userId is compared with the session user's sub id, and
     * refreshToken is passed to the user-info task.
     */
    static class AuthInfo {
        final String clientSecret;
        final String accessToken;
        final String refreshToken;
        final String userId;

        AuthInfo(String clientSecret, String accessToken, String refreshToken, String userId) {
            this.clientSecret = clientSecret;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.userId = userId;
        }
    }

    private boolean started;
    /**
     * Guards against registering twice and against unregistering receivers that were never
     * registered.
     */
    private boolean receiversRegistered;

    /**
     * Created on the first signed fetch and reused afterwards.
     */
    private AccessTokenFetcher.Worker tokenFetcher;

    /**
     * Set when a fetch found neither signed nor not-signed status while offline. It is cleared and
     * retried on the next connected network change.
     */
    private boolean pendingCheck;
    private long lastFetchTime;

    private final ConnectivityMonitor.NetworkListener connectivityListener = new NetworkChangeListener(this);

    /**
     * A sign-out completion forces a fetch, bypassing the one-minute throttle, so the session
     * reflects the sign-out.
     */
    private final BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED".equals(intent.getAction())) {
                fetchAccountData(VpnManager.getInstance(), true);
            }
        }
    };

    private final AccountPhoto imageProvider = new AccountPhoto(VpnManager.AccountType.Samsung);

    private SamsungAccountClient() {
        // getSdkInfo calls getServiceVersion, so constructing the singleton also fills the version
        // cache.
        log("SaClient() : " + getSdkInfo());
        reportVersionOnce();
    }

    /**
     * Builds a "key:value" tag, or null when the value is empty. Example: key "mode" with value
     * "wifi" gives "mode:wifi".
     */
    static class KeyValueTag {
        private final String key;
        private String value;

        KeyValueTag(String key) {
            this.key = key;
        }

        KeyValueTag setValue(String val) {
            value = StringUtils.nullToEmpty(val);
            return this;
        }

        String toTagString() {
            if (!StringUtils.isEmpty(value)) {
                return key + ":" + value;
            }
            return null;
        }
    }

    /**
     * Does nothing without authInfo, when the service is unavailable, or when the session user is
     * not a Samsung account. A user id differing from the session's sub id clears the Samsung
     * session. A matching id starts a user-info fetch with the refresh token, whose result goes
     * through UserInfoFetchListener to applyUserInfo.
     */
    private static void checkAccountIfSigned(VpnManager vpnManager, AuthInfo authInfo, ResultCode resultCode) {
        if (authInfo != null && isAvailable()) {
            VpnManager.UserInfo usr = vpnManager.getSessionUser();
            if (usr != null && usr.getAccountType().isSamsung()) {
                if (!StringUtils.equals(authInfo.userId, usr.getSubId())) {
                    log("SaClient::checkAccountIfSigned() : userId changed");
                    vpnManager.onSessionUpdate(VpnManager.AccountType.Samsung, null);
                } else {
                    String url = AdTiming.getServerUrl();
                    SamsungAccountTasks.UserInfoFetchTask task = new SamsungAccountTasks.UserInfoFetchTask(url,
                            new SamsungAccountTasks.UserInfoFetchTask.Params(SamsungAccountClient.getClientId(),
                                    authInfo.refreshToken, authInfo.userId), new UserInfoFetchListener(vpnManager));
                    task.execute();
                    log("SaClient::checkAccountIfSigned() : -> fetchUserInfoTask.execute()");
                }
            }
        }
    }

    /**
     * Returns null for any request type not listed. For GetAccessToken, the cached token is sent
     * as the expired one only when the cache holds it for the current account token, and four
     * extra fields are requested.
     */
    static Intent buildIntent(SaLogin.Request request) {
        Intent intent = new Intent();
        intent.putExtra("client_id", getClientId());

        switch (request) {
            case AddSamsungAccount:
                intent.setAction("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
                break;

            case GetAuthCode:
                intent.setAction("com.samsung.android.samsungaccount.action.REQUEST_AUTHCODE");
                intent.putExtra("scope", "openid");
                break;

            case GetAccessToken:
                intent.setAction("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
                String accountId = AccountState.getInstance().token;
                if (accountId != null) {
                    String accessToken = AccessTokenCache.getInstance().getAccessTokenFor(accountId);
                    if (accessToken != null) {
                        intent.putExtra("expired_access_token", accessToken);
                    }
                }
                intent.putExtra("additional",
                        new String[]{"login_id", "user_id", "token_expires_in", "token_issue_time"});
                break;

            default:
                return null;
        }

        return intent;
    }

    private static Context getAppContext() {
        return BoostApplication.getAppContext();
    }

    private static void showToastMessage(Context ctx, int id) {
        ctx = ActivityUtils.createThemedContext(ctx);
        Toast.makeText(ctx, id, Toast.LENGTH_LONG).show();
    }

    private static String getSdkInfo() {
        return "api" + Build.VERSION.SDK_INT + ", sa_ver=" + getServiceVersion();
    }

    /**
     * Synchronized so concurrent first calls compute the cache once. It prefers the mobile-service
     * package version when the flags allow and it is positive, then the account package version,
     * else 0. Example: mobile service 0 and account package 1200000000 give 1200000000, which
     * passes MIN_VERSION_SUPPORTED. A cached 0 is never re-read, so a later install is not seen in
     * the same process.
     */
    private static synchronized long getServiceVersion() {
        if (cachedVersionCode < 0) {
            PackageManager pm = getAppContext().getPackageManager();
            long viaSa = Clock.getVersionCode(pm, getAccountPackage());
            long viaSamsung = FeatureFlags.useMobileServicePackage && !FeatureFlags.blockMobileService
                    ? Clock.getVersionCode(pm, "com.samsung.android.mobileservice") : 0;
            if (viaSamsung > 0) {
                cachedVersionCode = viaSamsung;
            } else if (viaSa > 0) {
                cachedVersionCode = viaSa;
            } else {
                cachedVersionCode = 0;
            }
        }
        return cachedVersionCode;
    }

    private void onNetworkChanged(NetworkInfo networkInfo) {
        // The deferred retry is unforced, so the one-minute throttle still applies.
        if (pendingCheck && isNetworkAvailable()) {
            pendingCheck = false;
            fetchAccountData(VpnManager.getInstance(), false);
        }
    }

    /**
     * Sends at most one report per 30 days. A zero timestamp (never reported) or one in the future
     * also triggers it. Example: last report 31 days ago exceeds the 30-day window, so the event
     * is sent and now is stored.
     */
    private static void reportVersionOnce() {
        long last = SettingsFacade.getSettings().saVersionLastReported.getValue();
        long now = System.currentTimeMillis();
        if (last == 0 || last > now || last + 30L * 24 * 3600 * 1000 < now) {
            SettingsFacade.getSettings().saVersionLastReported.setValue(now);
            trackEvent("client_version", null);
        }
    }

    /**
     * Only Samsung session users are fetched. A forced call, no recorded fetch, or at least a
     * minute since the last one allows it. Example: last = 100000 and now = 150000 gives 160000 >
     * 150000, so the call is skipped; at now = 160000 it proceeds.
     */
    private boolean shouldFetch(VpnManager vpnManager, boolean force) {
        VpnManager.UserInfo usr = vpnManager.getSessionUser();
        if (usr != null && usr.getAccountType().isSamsung()) {
            long last = lastFetchTime;
            return force || (last <= 0 || (last + MIN_REFRESH_DELAY) <= Clock.now());
        }
        return false;
    }

    private static void log(String msg) {
        SamsungAccountTasks.debugLog(msg);
    }

    static void trackEvent(String tag, String mode) {
        Analytics.EventBuilder event = Analytics.newEvent(AnalyticsEvent.SA_EVENT)
                .addParam(AnalyticsParam.TAG, tag);
        // The mode parameter is added only when non-empty.
        if (!StringUtils.isEmpty(mode)) {
            event.addParam(AnalyticsParam.MODE, mode);
        }
        event.send();
    }

    // Package scope
    static String getClientId() {
        return "YOUR_SAMSUNG_ACCOUNT_CLIENT_ID";
    }

    static String getAccountPackage() {
        return "com.osp.app.signin";
    }

    public static SamsungAccountClient getInstance() {
        if (instance == null) {
            instance = new SamsungAccountClient();
        }
        return instance;
    }

    /**
     * A null session writes null under the storage key and clears the flag. The photo URL is
     * updated only for a non-null session.
     */
    public static void saveClientData(VpnManager.SessionInfo sessionInfo) {
        String accessToken = null;
        if (sessionInfo != null) {
            accessToken = sessionInfo.serialize();
        }
        if (sessionInfo != null) {
            getInstance().imageProvider.setPhotoUrl(sessionInfo.user.getPictureUrl());
        }
        SettingsFacade.getSettings().samsungAccountHasSData.setValue(accessToken != null);
        SecureStorage.getInstance().putValue("SaClient_data", accessToken);
    }

    /**
     * Reads storage only when the flag is set. Data that fails to parse, or whose key type differs
     * from the current VPN service, is wiped through saveClientData(null) and null is returned.
     */
    public static VpnManager.SessionInfo getCachedClientData() {
        String encoded = null;
        boolean has = SettingsFacade.getSettings().samsungAccountHasSData.getValue();
        if (has) {
            encoded = SecureStorage.getInstance().getValue("SaClient_data");
        }
        if (encoded != null) {
            VpnManager.SessionInfo sessionInfo = VpnManager.SessionInfo.parseSession(encoded);
            if (sessionInfo != null && sessionInfo.key.type == VpnServiceHolder.getService()) {
                return sessionInfo;
            }
            saveClientData(null);
        }
        return null;
    }

    public static boolean isAvailable() {
        return isVersionSupported() && !isDisabled();
    }

    public static boolean isVersionSupported() {
        return getServiceVersion() >= MIN_VERSION_SUPPORTED;
    }

    public static boolean isDisabled() {
        return false;
    }

    private static boolean isNetworkAvailable() {
        Context ctx = getAppContext();
        return ConnectivityMonitor.getInstance(ctx).isConnected();
    }

    /**
     * Public entry point; a no-op when the service is unavailable, otherwise subject to the same
     * throttle unless forced.
     */
    public static void refresh(VpnManager vpnManager, boolean force) {
        if (isAvailable()) {
            getInstance().fetchAccountData(vpnManager, force);
        }
    }

    public static void doNothing() {
    }

    /**
     * Applies the fetched user only when it is the same account as the current session user, so a
     * result that arrives after the session moved to another account is dropped.
     */
    private static void applyUserInfo(VpnManager vpnManager, SamsungAccountTasks.UserInfoFetchTask task,
            VpnManager.UserInfo userInfo) {
        if (!isAvailable()) {
            return;
        }
        VpnManager.UserInfo cachedUsr = vpnManager.getSessionUser();
        if (userInfo != null && cachedUsr != null && cachedUsr.isSameAccount(userInfo)) {
            vpnManager.onSessionUpdate(VpnManager.AccountType.Samsung, userInfo);
        }
    }

    /**
     * Branches on AccountState status. NotSigned clears the Samsung session. Signed requests
     * client data when AdTiming is enabled, and records the fetch time only if a request actually
     * started, so a refused request does not throttle the next attempt. Any other status defers
     * the check until connectivity returns, but only when the retry flag is on and the network is
     * down.
     */
    private void fetchAccountData(VpnManager vpnManager, boolean force) {
        if (!shouldFetch(vpnManager, force)) {
            return;
        }
        switch (AccountState.getInstance().status) {
            case NotSigned:
                vpnManager.onSessionUpdate(VpnManager.AccountType.Samsung, null);
                break;

            case Signed:
                log("SaClient::checkAccountIfSigned() : -> getSaClientData()");
                if (AdTiming.isEnabled()) {
                    boolean delay = fetchClientData(new ClientCheckListener(vpnManager));
                    if (delay) {
                        lastFetchTime = Clock.now();
                    }
                }
                break;

            default:
                if (FeatureFlags.retryWhenOffline && !isNetworkAvailable()) {
                    pendingCheck = true;
                }
                break;
        }
    }

    /**
     * Registers only once and only when the service is available. Registration ends with a forced
     * fetch so the session is checked right away.
     */
    private void registerListeners() {
        if (!receiversRegistered && isAvailable()) {
            receiversRegistered = true;

            IntentFilter filter = new IntentFilter("com.samsung.account.SAMSUNGACCOUNT_SIGNOUT_COMPLETED");
            Context ctx = getAppContext();
            BitUtils.registerReceiver(ctx, signOutReceiver, filter);
            ConnectivityMonitor.getInstance(ctx).addListener(connectivityListener);

            fetchAccountData(VpnManager.getInstance(), true);
        }
    }

    private void unregisterListeners() {
        if (receiversRegistered) {
            receiversRegistered = false;
            Context ctx = getAppContext();
            ctx.unregisterReceiver(signOutReceiver);
            ConnectivityMonitor.getInstance(ctx).removeListener(connectivityListener);
        }
    }

    public void start() {
        started = true;
        registerListeners();
    }

    public void stop() {
        started = false;
        unregisterListeners();
    }

    // Requests client data with the cached account token; true when a request was started
    boolean fetchClientData(Callback callback) {
        if (!isAvailable()) {
            return false;
        }
        AccountState state = AccountState.getInstance();
        // Needs a signed status and a non-null account token; otherwise no request starts and
        // false is returned.
        if (state.status.isSigned() && state.token != null) {
            if (tokenFetcher == null) {
                tokenFetcher = new AccessTokenFetcher.Worker();
            }
            return tokenFetcher.fetch(state.token, callback);
        }
        return false;
    }

    public Drawable loadIcon(String url) {
        return imageProvider.getPhotoDrawable(url);
    }

    public static void handleNetworkChange(SamsungAccountClient instance, NetworkInfo networkInfo) {
        instance.onNetworkChanged(networkInfo);
    }

    public static void applyUserInfoCallback(VpnManager vpnManager, SamsungAccountTasks.UserInfoFetchTask task, VpnManager.UserInfo userInfo) {
        applyUserInfo(vpnManager, task, userInfo);
    }

    public static void checkAccount(VpnManager vpnManager, AuthInfo authInfo, ResultCode resultCode) {
        checkAccountIfSigned(vpnManager, authInfo, resultCode);
    }

    public static void showToast(Context ctx, int resId) {
        showToastMessage(ctx, resId);
    }

    /**
     * Opens the account settings screen, then posts a runnable after one second, or immediately
     * with skipDelay. Tablets get the alternate string resource.
     */
    public static void openSettings(Context context) {
        if (isAvailable()) {
            openSaSettings(context);
            int stringId = UiUtils.isTablet(context.getResources())
                    ? ResourceIds.string_sa_open_settings_message_alt
                    : ResourceIds.string_sa_open_settings_message;
            Runnable runnable = new OpenSettingsRunnable(context, stringId);
            MainThread.getInstance().getHandler().postDelayed(runnable, FeatureFlags.skipDelay ? 0 : 1000);
        }
    }

    /**
     * When available, the account settings screen opens and url is ignored. Otherwise the in-app
     * browser activity opens url, or a fixed profile-gate page when url is null.
     */
    public static void openProfile(Context ctx, String url) {
        if (isAvailable()) {
            openSaSettings(ctx);
        } else {
            if (url == null) {
                url = "https://account.samsung.com/membership/contents/profile/profile-gate";
            }
            SaUserProfileBrowserActivity.start(ctx, url);
        }
    }

    private static void openSaSettings(Context ctx) {
        if (isAvailable()) {
            // SINGLE_TOP avoids stacking a second settings activity if one is already on top;
            // startActivitySafely is used in case no activity handles the action.
            Intent intent = new Intent("com.samsung.android.mobileservice.action.ACTION_OPEN_SASETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ActivityUtils.startActivitySafely(ctx, intent);
        }
    }
}
