/*
 * Holds the app's persisted settings in one private SharedPreferences file and keeps the most used
 * ones in memory. A single instance, built by getInstance, does a lot of work in its constructor:
 * it migrates legacy keys, seeds first-run defaults and works out values such as the install time.
 * After that, setSetting and setQuality update the in-memory copy, write through one shared editor
 * and queue listener callbacks. The BoolPref, LongPref and StringPref wrappers load a key once,
 * cache it and write only when the value changes. Savings, direct-mode and quality settings drive
 * each other recursively, and the equality guard at the top of each setter case is what ends that
 * recursion.
 */
package com.opera.max.ui.dashboard;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import app.ads.AdHelper;
import app.dns.DnsManager;
import app.resources.BuildSettings;
import app.resources.ResourceIds2;
import app.resources.Resources2;
import com.opera.max.util.FeatureFlags;
import app.ui.NotificationHelper2;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ads.AdCountryUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.VpnServiceHolder;
import com.opera.max.web.BoostManager;
import com.opera.max.web.GeoIpManager;
import com.opera.max.web.ModeController;
import com.opera.max.web.PlanManager;
import com.opera.max.web.ScreenSize;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.VpnMonitor;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebPromptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSettings {

    /**
     * Set once by getInstance and shared by every caller; peekInstance reads it without creating
     * it.
     */
    private static AppSettings instance;

    /**
     * Boolean settings read through getSetting and written through setSetting. Each maps to an
     * in-memory field and to a handler message code in ListenerDispatcher, and most also map to a
     * preference key.
     */
    public enum SettingKey {
        VPN_DIRECT_MODE_ON_WIFI,
        VPN_DIRECT_MODE_ON_MOBILE,
        MOBILE_SAVINGS,
        WIFI_SAVINGS,
        TURBO_SERVICE_AVAILABLE,
        PERIODIC_GEOIP_CHECK_ENABLED,
        FIRST_RUN_EXPERIENCE_SHOWN,
        UNITS_IN_BYTES,
        AUTO_START,
        DISCONNECTED_BY_USER,
        BACKGROUND_USAGE_ALERTS,
        ;
    }

    /**
     * Integer settings served by getQuality and setQuality. MASTER_NOTIFICATION_STATE travels the
     * same path and holds the code produced by NotificationState.toInt.
     */
    public enum QualityKey {
        MASTER_NOTIFICATION_STATE,
        IMAGE_QUALITY_ON_MOBILE,
        VIDEO_QUALITY_ON_MOBILE,
        AUDIO_QUALITY_ON_MOBILE,
        IMAGE_QUALITY_ON_WIFI,
        VIDEO_QUALITY_ON_WIFI,
        AUDIO_QUALITY_ON_WIFI,
        ;
    }

    /**
     * Flags kept by setState, each with its own change timestamp; stateFlagFor and changeTimeFor
     * map every key to its pair of persisted prefs.
     */
    public enum StateKey {
        DIRECT_ON_MOBILE,
        DIRECT_ON_WIFI,
        PRIVACY_ON_MOBILE,
        PRIVACY_ON_WIFI,
        DISCONNECTED,
        WIFI_BLOCKING,
        MOBILE_BLOCKING,
        MOBILE_BG_BLOCKING,
        WIFI_BG_BLOCKING
    }

    public enum SavingsMode {
        Savings,
        Privacy;

        public boolean isPrivacy() {
            return this == Privacy;
        }
    }

    /**
     * Stored form of the master notification state. toInt writes 1 for pinned and 2 for disabled,
     * and fromValue also accepts 0 as pinned.
     */
    public enum NotificationState {
        PinnedToTop, Disabled;

        /**
         * Example: 0 and 1 both give PinnedToTop, while 2, -1 or 7 give Disabled. The constructor
         * uses this with toInt to rewrite a stored 0 as 1.
         */
        public static NotificationState fromValue(int value) {
            switch (value) {
                case 0:
                case 1:
                    return PinnedToTop;
                case 2:
                default:
                    return Disabled;
            }
        }

        public boolean isPinnedToTop() {
            return this == PinnedToTop;
        }

        public int toInt() {
            return this == PinnedToTop ? 1 : 2;
        }
    }

    /**
     * Direct mode on Wi-Fi depends only on the VPN API being present, while canUseDirectVpn also
     * requires an edition that is not limited. Both values are fixed when the class loads.
     */
    public static final boolean wifiDirectAllowed = !VpnStateManagerUtils.vpnApiMissing;

    public static final boolean canUseDirectVpn = !VpnStateManagerUtils.vpnApiMissing &&
            !FeatureFlags.getEdition().isLimited();

    public static final long sharedLongDefault = FeatureFlags.sharedLongDefault;

    public static final int defaultImageQualityLevel = ResourceIds2.defaultImageQualityLevel;
    public static final int defaultQualityLevel = Resources2.defaultQualityLevel;
    /**
     * Equals 1, because toInt maps PinnedToTop to 1; it is the read default for the stored master
     * notification state.
     */
    public static final int defaultNotificationState = NotificationState.PinnedToTop.toInt();
    /**
     * Computed at class load from the screen's resolution tier, so ScreenSize.getInstance must
     * work before AppSettings is first touched.
     */
    public static final int defaultImageQualityMobile = defaultImageQuality(false);
    public static final int defaultVideoQualityMobile = defaultVideoQuality(false);
    public static final int defaultImageQualityWifi = defaultImageQuality(true);
    public static final int defaultVideoQualityWifi = defaultVideoQuality(true);

    /**
     * Fixed at Savings; the constructor checks its isPrivacy() when deciding the one-time upgrade
     * first-run flag.
     */
    public static final SavingsMode defaultMode = SavingsMode.Savings;

    /** The tethering notice shows at most once in this many ms of elapsed realtime. */
    public static final long TETHERING_DIALOG_INTERVAL = 15 * 60 * 1000L;

    /**
     * Key-to-wrapper registries filled by the StringPref and LongPref constructors, so
     * getStringPref and getLongPref hand back the existing object for a key. BoolPref does not
     * register here.
     */
    private final Map stringPrefCache = new HashMap();
    private final Map longPrefCache = new HashMap();

    /**
     * Each pref field reads its key lazily on first use and then serves the cached value. The
     * default given here applies only while the key is missing from the file.
     */
    public final BoolPref dontShowVpnApprovalOnReboot = new BoolPref("PREF_DONT_SHOW_VPN_APPROVAL_ON_REBOOT", false);
    public final BoolPref muteTetheringDialog = new BoolPref("PREF_MUTE_TETHERING_DIALOG", false);
    public final BoolPref muteThirdPartyVpnDialog = new BoolPref("PREF_MUTE_THIRD_PARTY_VPN_DIALOG", false);
    public final BoolPref muteBgDataDialog = new BoolPref("PREF_MUTE_BG_DATA_DIALOG", false);
    public final LongPref dailyBackgroundAlertUsed = new LongPref("PREF_DAILY_BACKGROUND_ALERT_USED", -1);
    public final BoolPref vpnCanAutoStart = new BoolPref("PREF_VPN_CAN_AUTO_START", true);
    public final LongPref dailyIgnoredBgUsageTimes = new LongPref("PREF_DAILY_IGNORED_BG_USAGE_TIMES", 0);
    public final BoolPref showAdblockWarning = new BoolPref("PREF_SHOW_ADBLOCK_WARNING", true);
    public final BoolPref bgUsageAlertsDebug = new BoolPref("PREF_BG_USAGE_ALERTS_DEBUG", false);
    public final LongPref storedPassVersion = new LongPref("PREF_STORED_PASS_VERSION", 0);
    public final StringPref directModeIds = new StringPref("PREF_DIRECT_MODE_IDS", null);
    public final StringPref savingsUnsupportedIds = new StringPref("PREF_SAVINGS_UNSUPPORTED_IDS", null);
    public final StringPref pacingSuppressedInfoCardIds = new StringPref("PREF_PACING_SUPPRESSED_INFO_CARD_IDS", null);
    public final LongPref sortModeMobileBlocking = new LongPref("PREF_SORT_MODE_MOBILE_BLOCKING", -1);
    public final LongPref sortModeWifiBlocking = new LongPref("PREF_SORT_MODE_WIFI_BLOCKING", -1);
    public final LongPref sortModeSavingsBlocking = new LongPref("PREF_SORT_MODE_SAVINGS_BLOCKING", -1);
    public final LongPref sortModeBgMobileBlocking = new LongPref("PREF_SORT_MODE_BACKGROUND_MOBILE_BLOCKING", -1);
    public final LongPref sortModePrivacyBlocking = new LongPref("PREF_SORT_MODE_PRIVACY_BLOCKING", -1);
    public final BoolPref usageAccessSuppressBlockingNotification = new BoolPref("PREF_USAGE_ACCESS_SUPPRESS_BLOCKING_NOTIFICATION", false);
    public final BoolPref rated = new BoolPref("PREF_RATED", false);
    public final LongPref feedbackVersion = new LongPref("PREF_FEEDBACK_VERSION", 0);

    public final BoolPref topSaversHasMobile = new BoolPref("PREF_TOP_SAVERS_HAS_MOBILE", false);
    public final BoolPref topSaversHasWifi = new BoolPref("PREF_TOP_SAVERS_HAS_WIFI", false);
    public final BoolPref topSaversHasBoth = new BoolPref("PREF_TOP_SAVERS_HAS_BOTH", false);
    public final BoolPref topProtectedHasStats = new BoolPref("PREF_TOP_PROTECTED_HAS_STATS", false);
    public final BoolPref topRiskyHasStats = new BoolPref("PREF_TOP_RISKY_HAS_STATS", false);
    public final BoolPref privacyIntroductionShown = new BoolPref("PREF_PRIVACY_INTRODUCTION_SHOWN", false);
    /** Set while the privacy introduction must be read to its last page. */
    public final BoolPref privacyIntroPending = new BoolPref("PREF_PRIVACY_INTRO_PENDING", false);
    /** Set while the first run's introduction must be read to its end. */
    public final BoolPref firstRunPending = new BoolPref("PREF_FIRST_RUN_PENDING", false);
    /** The app goes online over Wi-Fi only: the first-run screen waits for its connection. */
    public final BoolPref wifiOnly = new BoolPref("PREF_WIFI_ONLY", false);

    public final StringPref suggestedClusters = new StringPref("PREF_SUGGESTED_CLUSTERS", null);
    public final BoolPref handleSuggestedServer = new BoolPref("PREF_HANDLE_SUGGESTED_SERVER", true);

    public final StringPref debugPingMsisdnHeaderName = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_NAME",
            BuildSettings.DEBUG_PING_MSISDN_HEADER_NAME);
    public final StringPref debugPingMsisdnHeaderValue = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_VALUE",
            BuildSettings.DEBUG_PING_MSISDN_HEADER_VALUE);
    public final StringPref debugExtraHeaders = new StringPref("PREF_DEBUG_EXTRA_HEADERS",
            BuildSettings.EXTRA_HEADERS);

    public final LongPref bgumCardWait = new LongPref("PREF_BGUM_CARD_WAIT", -1);
    /**
     * Stores a PlanTier ordinal, so the stored number is tied to the order of the PlanTier
     * constants.
     */
    public final LongPref vipMode = new LongPref("PREF_VIP_MODE", PlanManager.PlanTier.Basic.ordinal());
    public final LongPref lastVipMode = new LongPref("PREF_LAST_VIP_MODE", PlanManager.PlanTier.Basic.ordinal());
    public final LongPref trsAndPassesDataVersion = new LongPref("PREF_TRS_AND_PASSES_DATA_VERSION", -1);

    /**
     * Marks that the one-time forced pinning of the master notification has run; the constructor
     * sets it on both first and later starts.
     */
    private final BoolPref masterNotificationStateReenforced = new BoolPref("PREF_MASTER_NOTIFICATION_STATE_REENFORCED", false);

    public final BoolPref turboForMobile = new BoolPref("PREF_TURBO_FOR_MOBILE", false);
    public final LongPref turboForMobileChangeTime = new LongPref("PREF_TURBO_FOR_MOBILE_CHANGE_TIME", -1);

    public final BoolPref turboForWifi = new BoolPref("PREF_TURBO_FOR_WIFI", false);
    public final LongPref turboForWifiChangeTime = new LongPref("PREF_TURBO_FOR_WIFI_CHANGE_TIME", -1);

    public final LongPref covertStateChangeTime = new LongPref("PREF_COVERT_STATE_CHANGE_TIME", -1);
    public final LongPref covertStateWifiChangeTime = new LongPref("PREF_COVERT_STATE_WIFI_CHANGE_TIME", -1);
    public final LongPref covertStateMobileChangeTime = new LongPref("PREF_COVERT_STATE_MOBILE_CHANGE_TIME", -1);

    public final LongPref stealthNotifReported = new LongPref("PREF_STEALTH_NOTIF_REPORTED", 2);

    public final LongPref wastedDataReported = new LongPref("PREF_WASTED_DATA_REPORTED", 0);

    public final LongPref riskyAppsReported = new LongPref("PREF_RISKY_APPS_REPORTED", 0);

    public final BoolPref showUpgradeFre = new BoolPref("PREF_SHOW_UPGRADE_FRE", false);

    public final BoolPref whyAdsCardRead = new BoolPref("PREF_WHY_ADS_CARD_READ", false);

    public final BoolPref fbSavingsShortcut = new BoolPref("PREF_FB_SAVINGS_SHORTCUT", false);

    /** Set when the user opted out of the Facebook savings offers. */
    public final BoolPref optOut = new BoolPref("PREF_OPT_OUT", false);

    public final BoolPref webviewsInSeparateProcess = new BoolPref("PREF_WEBVIEWS_IN_SEPARATE_PROCESS", true);

    public final BoolPref disableUltraSplash = new BoolPref("PREF_DISABLE_ULTRA_SPLASH", false);

    public final StringPref webAppAffinities = new StringPref("PREF_WEB_APP_AFFINITIES", null);
    public final BoolPref ultraLauncherShortcut = new BoolPref("PREF_ULTRA_LAUNCHER_SHORTCUT", false);
    public final StringPref webAppShortcuts = new StringPref("PREF_WEB_APP_SHORTCUTS", "");
    public final StringPref webAppBadges = new StringPref("PREF_WEB_APP_BADGES", "");
    public final StringPref webAppLastUsed = new StringPref("PREF_WEB_APP_LAST_USED", "");
    public final StringPref webAppAdFallbackAttempts = new StringPref("PREF_WEB_APP_AD_FALLBACK_ATTEMPTS", "");

    /**
     * The nine state and change-time pairs behind StateKey. A change time of -1 means the pair was
     * never seeded, and initState relies on this to set the flag only once.
     */
    private final BoolPref directOnMobileState = new BoolPref("PREF_DIRECT_ON_MOBILE_STATE", true);
    private final LongPref directOnMobileChangeTime = new LongPref("PREF_DIRECT_ON_MOBILE_CHANGE_TIME", -1);

    private final BoolPref directOnWifiState = new BoolPref("PREF_DIRECT_ON_WIFI_STATE", true);
    private final LongPref directOnWifiChangeTime = new LongPref("PREF_DIRECT_ON_WIFI_CHANGE_TIME", -1);

    private final BoolPref privacyOnMobileState = new BoolPref("PREF_PRIVACY_ON_MOBILE_STATE", false);
    private final LongPref privacyOnMobileChangeTime = new LongPref("PREF_PRIVACY_ON_MOBILE_CHANGE_TIME", -1);

    private final BoolPref privacyOnWifiState = new BoolPref("PREF_PRIVACY_ON_WIFI_STATE", false);
    private final LongPref privacyOnWifiChangeTime = new LongPref("PREF_PRIVACY_ON_WIFI_CHANGE_TIME", -1);

    private final BoolPref disconnectedState = new BoolPref("PREF_DISCONNECTED_STATE", true);
    private final LongPref disconnectedChangeTime = new LongPref("PREF_DISCONNECTED_CHANGE_TIME", -1);

    private final BoolPref mobileBlockingState = new BoolPref("PREF_MOBILE_BLOCKING_STATE", false);
    private final LongPref mobileBlockingChangeTime = new LongPref("PREF_MOBILE_BLOCKING_CHANGE_TIME", -1);

    private final BoolPref wifiBlockingState = new BoolPref("PREF_WIFI_BLOCKING_STATE", false);
    private final LongPref wifiBlockingChangeTime = new LongPref("PREF_WIFI_BLOCKING_CHANGE_TIME", -1);

    private final BoolPref mobileBgBlockingState = new BoolPref("PREF_MOBILE_BG_BLOCKING_STATE", false);
    private final LongPref mobileBgBlockingChangeTime = new LongPref("PREF_MOBILE_BG_BLOCKING_CHANGE_TIME", -1);

    private final BoolPref wifiBgBlockingState = new BoolPref("PREF_WIFI_BG_BLOCKING_STATE", false);
    private final LongPref wifiBgBlockingChangeTime = new LongPref("PREF_WIFI_BG_BLOCKING_CHANGE_TIME", -1);

    public final StringPref adsConfigEtag = new StringPref("PREF_ADS_CONFIG_MANAGER_LAST_REPORTED_ETAG", null);

    public final StringPref webAppsEtag = new StringPref("PREF_WEB_APPS_ETAG", null);

    public final BoolPref appMgmtWithoutVip = new BoolPref("PREF_APP_MGMT_WITHOUT_VIP", false);

    public final BoolPref freeBasicsLimitBg = new BoolPref("PREF_FREE_BASICS_LIMIT_BG", false);

    public final BoolPref udsBgBlocking = new BoolPref("PREF_UDS_BG_BLOCKING", true);

    public final BoolPref noSimActive = new BoolPref("PREF_NO_SIM_ACTIVE", false);

    public final BoolPref noSimLastMobileSavings = new BoolPref("PREF_NO_SIM_LAST_MOBILE_SAVINGS", false);

    public final StringPref currentDnsProvider = new StringPref("PREF_CURRENT_DNS_PROVIDER", DnsManager.NONE);

    public final StringPref dnsEtag = new StringPref("PREF_DNS_ETAG", null);

    public final StringPref countryEtag = new StringPref("PREF_COUNTRY_ETAG", null);

    public final BoolPref hidePremiumActiveCard = new BoolPref("PREF_HIDE_PREMIUM_ACTIVE_CARD", false);

    public final StringPref privacyWhitelist = new StringPref("PREF_PRIVACY_WHITELIST", null);

    public final LongPref wifiHistorySortMode = new LongPref("PREF_WIFI_HISTORY_SORT_MODE", 0);

    public final BoolPref wifiConnectionAlerts = new BoolPref("PREF_WIFI_CONNECTION_ALERTS", true);

    public final StringPref appsIgnoredForTopBgData = new StringPref("PREF_APPS_IGNORED_FOR_TOP_BG_DATA", "");

    public final StringPref appsIgnoredForTopMobileData = new StringPref("PREF_APPS_IGNORED_FOR_TOP_MOBILE_DATA", "");

    public final BoolPref premiumPromoShown = new BoolPref("PREF_PREMIUM_PROMO_SHOWN", false);

    public final BoolPref hideFbVideoTipCard = new BoolPref("PREF_HIDE_FB_VIDEO_TIP_CARD", false);

    public final LongPref consentStatus = new LongPref("PREF_CONSENT_STATUS", 0);
    public final StringPref consentGeoCountry = new StringPref("PREF_CONSENT_GEO_COUNTRY", null);
    public final LongPref consentGoogleUmp = new LongPref("PREF_CONSENT_GOOGLE_UMP", -1);

    public final StringPref lastCdc = new StringPref("PREF_LAST_CDC", null);

    public final LongPref stopsDetected = new LongPref("PREF_STOPS_DETECTED", 0);
    public final LongPref stopsShown = new LongPref("PREF_STOPS_SHOWN", 0);

    public final StringPref googleAccountPhotoData = new StringPref("PREF_GOOGLE_ACCOUNT_PHOTO_DATA", null);

    public final LongPref subscriptionsChecksum = new LongPref("PREF_SUBSCRIPTIONS_CHECKSUM", 0);

    public final LongPref spdySetupFailsDetected = new LongPref("PREF_SPDY_SETUP_FAILS_DETECTED", 0);
    public final LongPref spdySetupFailsShown = new LongPref("PREF_SPDY_SETUP_FAILS_SHOWN", 0);

    public final BoolPref hidePersistentNotifications = new BoolPref("PREF_HIDE_PERSISTENT_NOTIFICATIONS", true);

    public final LongPref chargeScreenSettingsHintOpenedVersion = new LongPref("PREF_CHARGE_SCREEN_SETTINGS_HINT_OPENED_VERSION", 0);
    public final LongPref chargeScreenNotificationsViewStyle = new LongPref("PREF_CHARGE_SCREEN_NOTIFICATIONS_VIEW_STYLE", -1);

    public final StringPref upgradeManagerData = new StringPref("PREF_UPGRADE_MANAGER_DATA", null);

    public final LongPref assertionsShown = new LongPref("PREF_ASSERTIONS_SHOWN", 0);

    public final LongPref debugCountersLastReset = new LongPref("PREF_DEBUG_COUNTERS_LAST_RESET", 0);
    public final LongPref debugViewLastOpened = new LongPref("PREF_DEBUG_VIEW_LAST_OPENED", 0);

    public final BoolPref addPrivacyTimeAutoPlayAd = new BoolPref("PREF_ADD_PRIVACY_TIME_AUTO_PLAY_AD", false);
    public final BoolPref addPrivacyTimeShowAdInterruptedDialog = new BoolPref("PREF_ADD_PRIVACY_TIME_SHOW_AD_INTERRUPTED_DIALOG", true);

    public final BoolPref usageAccessPreGranted = new BoolPref("PREF_USAGE_ACCESS_PRE_GRANTED", false);
    public final BoolPref blockUsageAccess = new BoolPref("PREF_BLOCK_USAGE_ACCESS", false);

    public final BoolPref requestUsageAccessConsent = new BoolPref("PREF_REQUEST_USAGE_ACCESS_CONSENT", false);

    public final StringPref fcmTopics = new StringPref("PREF_FCM_TOPICS", "");

    public final StringPref fcmPopupData = new StringPref("PREF_FCM_POPUP_DATA", "");

    public final StringPref fcmExtraTopics = new StringPref("PREF_FCM_EXTRA_TOPICS", null);

    public final BoolPref saHasAtData = new BoolPref("PREF_SA_HAS_AT_DATA", false);
    public final BoolPref googleAccountHasSData = new BoolPref("PREF_GOOGLE_ACCOUNT_HAS_S_DATA", false);
    public final BoolPref samsungAccountHasSData = new BoolPref("PREF_SAMSUNG_ACCOUNT_HAS_S_DATA", false);

    public final StringPref uiDynFeatures = new StringPref("PREF_UI_DYN_FEATURES", null);

    public final StringPref notificationScheduler = new StringPref("PREF_NOTIFICATION_SCHEDULER", null);

    public final LongPref migrateFromDPlusDialogStamp = new LongPref("PREF_MIGRATE_FROM_D_PLUS_DIALOG_STAMP", 0);
    public final BoolPref migrateFromDPlusFreShown = new BoolPref("PREF_MIGRATE_FROM_D_PLUS_FRE_SHOWN", false);

    public final BoolPref vpnDiscountPopupShown = new BoolPref("PREF_VPN_DISCOUNT_POPUP_SHOWN", true);

    public final StringPref vpnNewPlans = new StringPref("PREF_VPN_NEW_PLANS", null);

    public final BoolPref debugSaForceLoginInBrowser = new BoolPref("PREF_DEBUG_SA_FORCE_LOGIN_IN_BROWSER", false);

    public final BoolPref legacyPostNotificationsPermissionRequested = new BoolPref("PREF_LEGACY_POST_NOTIFICATIONS_PERMISSION_REQUESTED", false);

    public final LongPref saVersionLastReported = new LongPref("PREF_SA_VERSION_LAST_REPORTED", 0);

    public final BoolPref seenVpnFreeze = new BoolPref("PREF_SEEN_VPN_FREEZE", false);

    public final StringPref vpnFreezeLog = new StringPref("PREF_VPN_FREEZE_LOG", null);

    public final LongPref vpnFreezeDetectorVer = new LongPref("PREF_VPN_FREEZE_DETECTOR_VER", 1);

    /**
     * The default comes from AdTiming each time the settings are built and applies only while the
     * key is unset.
     */
    public final BoolPref canFreezeVpn = new BoolPref("PREF_CAN_FREEZE_VPN", AdTiming.canFreezeVpn());

    /**
     * Package-private, unlike most prefs here. The constructor seeds these from autoStart when
     * they are missing and clears them when the first run is redone.
     */
    final BoolPref fcmEnabled = new BoolPref("PREF_FCM_ENABLED", false);

    final BoolPref sendDiagnosticData = new BoolPref("PREF_SEND_DIAGNOSTIC_DATA", true);

    public final BoolPref diagnosticUseOldAnalyticsConfig = new BoolPref("PREF_DIAGNOSTIC_USE_OLD_ANALYTICS_CONFIG", false);

    public final LongPref agreedChildConsentAge = new LongPref("PREF_AGREED_CHILD_CONSENT_AGE", 0);

    public final BoolPref lockscreenCreateWorkaround = new BoolPref("PREF_LOCKSCREEN_CREATE_WORKAROUND", false);

    public final BoolPref sunsetAcknowledged = new BoolPref("PREF_SUNSET_ACKNOWLEDGED", false);

    /** The stages of the promos, packed by PromoStateStore. */
    public final StringPref promoStates = new StringPref("PREF_PROMO_STATES", null);

    public final BoolPref dataSaverEnabled = new BoolPref("PREF_DATA_SAVER_ENABLED", true);

    /**
     * Holds one ListenerDispatcher per registered listener; every setting, quality and string
     * notification passes through it.
     */
    private final ListenerList listeners = new ListenerList();
    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * One editor shared by every write. Puts build up in it until the next apply, which commits
     * all of them together; the constructor's needCommit path depends on this.
     */
    private final SharedPreferences.Editor prefsEditor;
    /**
     * Geo-IP checker, started at construction when periodic checks are stored as enabled and again
     * whenever that setting is turned on.
     */
    private final GeoIpManager webStateManager;

    /**
     * Defaults for the two savings switches. OEM values win when BoostManager is configured and
     * supplies a non-null value; otherwise FeatureFlags decides. setSetting restores these
     * defaults when periodic geo-IP checks are turned off.
     */
    public final boolean defaultMobileSavings;
    public final boolean defaultWifiSavings;

    /**
     * Built in the constructor because their default comes from the OEM privacy setting, which
     * falls back to false when no value is configured.
     */
    public final BoolPref stealthModeWifiEnabled;
    public final BoolPref stealthModeMobileEnabled;

    /**
     * In-memory mirrors of persisted settings, read by getSetting and getQuality and updated
     * together with the file. directOnMobile and directOnWifi start as the inverse of the savings
     * flags.
     */
    private boolean mobileSavingsOn;
    private boolean wifiSavingsOn;
    private boolean directOnMobile;
    private boolean directOnWifi;
    private boolean geoIpCheckEnabled;
    private boolean firstRunExperienceShown;
    private boolean unitsInBytes;
    private int imageQualityMobile;
    private int videoQualityMobile;
    private int audioQualityMobile;
    private int imageQualityWifi;
    private int videoQualityWifi;
    private int audioQualityWifi;
    private boolean backgroundUsageAlerts;
    private boolean disconnectedByUser;
    private boolean turboServiceAvailable;
    private boolean autoStart;
    private int masterNotificationState;

    /**
     * Install time from PackageInfo. It stays 0 if the lookup fails and is replaced by
     * firstLaunchTime when the first launch came a week or more later.
     */
    private long firstInstallTime;
    private final long firstLaunchTime;
    /**
     * True once the settings have been built in an earlier start or the first run was already
     * shown; isFirstRun returns its inverse.
     */
    private final boolean startedBefore;
    /**
     * Kept only in memory, so both start at 0 in every process and are never written to
     * preferences.
     */
    private long mobileTimelineStart;
    private long wifiTimelineStart;

    /**
     * Runs once per process, through getInstance. The order of steps matters. The savings flags
     * are read before initState seeds the direct-mode states from them. startedBefore is known
     * before the prompt-upgrade keys, the certificate cleanup, the notification state and the
     * first-launch time use it. firstRunExperienceShown is settled by the consent check and the
     * OEM disableFre override before autoStart takes its default from it.
     */
    private AppSettings(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        webStateManager = GeoIpManager.getInstance();

        BoostManager boostManager = BoostManager.getInstance(appContext);
        boolean initializedUsingSettings = boostManager.isConfigured();
        BoostManager.OemFlags settings = boostManager.getSettings();
        boolean useCompactLayout = UiUtils.shouldUseCompactLayout(appContext);
        // True unless the compact layout is used and the edition lacks usage access. The stored
        // alert setting defaults to its inverse, and a later step turns alerts off if they are on
        // while this is true.
        boolean backgroundUsageAlertsDefault = !useCompactLayout || FeatureFlags.getEdition().usesUsageAccess();

        // Example: with BoostManager configured and defaultSavingsMobile set to false, mobile
        // savings default to off. With no configuration or a null value, FeatureFlags.notSandbox
        // decides.
        defaultMobileSavings = initializedUsingSettings && settings.defaultSavingsMobile != null
                ? settings.defaultSavingsMobile
                : FeatureFlags.notSandbox;
        defaultWifiSavings = initializedUsingSettings && settings.defaultSavingsWifi != null
                ? settings.defaultSavingsWifi
                : FeatureFlags.showMobileCard;

        boolean defaultStealth = initializedUsingSettings && settings.defaultPrivacy != null
                ? settings.defaultPrivacy
                : false;
        stealthModeWifiEnabled = new BoolPref("PREF_NAME_STEALTH_MODE_WIFI_ENABLED", defaultStealth);
        stealthModeMobileEnabled = new BoolPref("PREF_NAME_STEALTH_MODE_MOBILE_ENABLED", defaultStealth);

        // Moves the legacy direct-mode key into the savings key with its meaning inverted, so a
        // stored true becomes pref.mobile.savings false. The default passed to getBoolean never
        // applies, because the key is known to exist. The same apply also removes the legacy key.
        if (prefs.contains("vpn.direct.mode")) {
            prefsEditor.putBoolean("pref.mobile.savings",
                    !prefs.getBoolean("vpn.direct.mode", !defaultMobileSavings));
            prefsEditor.remove("vpn.direct.mode").apply();
        }

        // The same inverted migration for Wi-Fi: a stored vpn.direct.mode.wifi true becomes
        // pref.wifi.savings false.
        if (prefs.contains("vpn.direct.mode.wifi")) {
            prefsEditor.putBoolean("pref.wifi.savings",
                    !prefs.getBoolean("vpn.direct.mode.wifi", !defaultWifiSavings));
            prefsEditor.remove("vpn.direct.mode.wifi").apply();
        }

        mobileSavingsOn = prefs.getBoolean("pref.mobile.savings", defaultMobileSavings);
        wifiSavingsOn = prefs.getBoolean("pref.wifi.savings", defaultWifiSavings);
        directOnMobile = !mobileSavingsOn;
        directOnWifi = !wifiSavingsOn;

        // Seeds each state flag and its change time only when no change time is stored yet, so
        // existing values survive restarts. The direct-mode states take the inverted savings
        // flags; the other states take fixed starting values.
        initState(StateKey.DIRECT_ON_MOBILE, directOnMobile);
        initState(StateKey.DIRECT_ON_WIFI, directOnWifi);

        initState(StateKey.PRIVACY_ON_MOBILE, false);
        initState(StateKey.PRIVACY_ON_WIFI, false);
        initState(StateKey.DISCONNECTED, true);
        initState(StateKey.MOBILE_BLOCKING, false);
        initState(StateKey.WIFI_BLOCKING, false);
        initState(StateKey.MOBILE_BG_BLOCKING, false);
        initState(StateKey.WIFI_BG_BLOCKING, false);

        geoIpCheckEnabled = prefs.getBoolean("geo.ip.check.enabled", false);
        firstRunExperienceShown = prefs.getBoolean("first.run.experience.shown", false);
        unitsInBytes = prefs.getBoolean("pref.units.in.bytes", true);
        // Each quality level comes first from its stored key, then from the OEM defaults when
        // BoostManager is configured, and then from the screen-based defaults. Audio falls back to
        // 3 when BoostManager is not configured.
        imageQualityMobile = prefs.getInt("pref.image.quality", initializedUsingSettings ? settings.defaultImageQualityMobile : defaultImageQualityMobile);
        videoQualityMobile = prefs.getInt("pref.video.quality", initializedUsingSettings ? settings.defaultVideoQualityMobile : defaultVideoQualityMobile);
        audioQualityMobile = prefs.getInt("pref.audio.quality", initializedUsingSettings ? settings.defaultAudioQualityMobile : 3);
        imageQualityWifi = prefs.getInt("pref.image.quality.on.wifi", initializedUsingSettings ? settings.defaultImageQualityWifi : defaultImageQualityWifi);
        videoQualityWifi = prefs.getInt("pref.video.quality.on.wifi", initializedUsingSettings ? settings.defaultVideoQualityWifi : defaultVideoQualityWifi);
        audioQualityWifi = prefs.getInt("pref.audio.quality.on.wifi", initializedUsingSettings ? settings.defaultAudioQualityWifi : 3);
        backgroundUsageAlerts = prefs.getBoolean("pref.background.usage.alerts", !backgroundUsageAlertsDefault);
        disconnectedByUser = prefs.getBoolean("disconnected.by.user", false);
        // Not persisted: it starts true on every construction and changes only through setSetting.
        turboServiceAvailable = true;

        // Redo the first run when the country's child consent age is above the agreed one
        if (firstRunExperienceShown && (!initializedUsingSettings || !settings.disableFre)) {
            // Skipped when no age has been agreed (0 or below). Otherwise the country comes from
            // the SIM, then from the stored consent country, then from a fallback, and only BR and
            // US go on to the age comparison.
            Long appFreAge = agreedChildConsentAge.loadValue();
            if (appFreAge > 0) {
                String consentCountry = detectCountry(appContext, consentGeoCountry.loadValue());
                switch (consentCountry) {
                    case "BR":
                    case "US":
                        long expectedAge = AdHelper.getChildConsentAge(consentCountry);
                        if (expectedAge > appFreAge) {
                            // Records the highest age a reset was done for, so each raise resets
                            // the first run only once. Example: agreed 13, expected 16, stored 0,
                            // so the reset runs and stores 16. On the next start 16 is not above
                            // 16, so nothing repeats even though the agreed age is still 13.
                            LongPref freResetChildConsentAge = new LongPref("PREF_FRE_RESET_CHILD_CONSENT_AGE", 0);
                            if (expectedAge > freResetChildConsentAge.loadValue()) {
                                freResetChildConsentAge.forceSet(expectedAge);
                                firstRunExperienceShown = false;
                                // Redoing the first run also clears auto start and the FCM,
                                // diagnostics and old-analytics prefs, so each must be enabled
                                // again.
                                prefsEditor.putBoolean("first.run.experience.shown", false);
                                prefsEditor.putBoolean("auto.start", false);
                                prefsEditor.apply();
                                fcmEnabled.setIfChanged(false);
                                sendDiagnosticData.setIfChanged(false);
                                NotificationHelper2.setDiagnosticsEnabled(appContext, false);
                                diagnosticUseOldAnalyticsConfig.setIfChanged(false);
                            }
                        }
                        break;
                }
            }
        }

        // Decided once: only users who had already finished the first run, on an edition that
        // allows app management, get management without VIP.
        if (!appMgmtWithoutVip.isStored()) {
            appMgmtWithoutVip.forceSet(firstRunExperienceShown && FeatureFlags.getEdition().allowsAppManagement());
        }

        // started.before is written on the first construction. startedBefore also counts users
        // whose first-run flag is set even when started.before is missing.
        boolean startedBeforeStored = prefs.getBoolean("started.before", false);
        if (!startedBeforeStored) {
            prefsEditor.putBoolean("started.before", true).apply();
        }
        startedBefore = startedBeforeStored || firstRunExperienceShown;

        // Checked once, before the first run, on editions that use usage access. If access is
        // already granted, it is recorded as pre-granted, usage access is blocked and a consent
        // request is flagged. Otherwise false is stored so the check does not run again.
        if (!firstRunExperienceShown &&
                FeatureFlags.getEdition().usesUsageAccess() &&
                !usageAccessPreGranted.isStored()) {
            if (hasUsageAccess()) {
                usageAccessPreGranted.setValue(true);
                blockUsageAccess.setValue(true);
                requestUsageAccessConsent.setValue(true);
            } else {
                usageAccessPreGranted.forceSet(false);
            }
        }

        // Tracks puts made without their own apply, so a single apply at the end commits them all.
        boolean needCommit = false;

        // Each missing prompt flag starts as startedBefore, so returning users count as upgraded
        // for every prompt type and new installs do not.
        for (WebPromptManager.PromptType promptType : WebPromptManager.PromptType.values()) {
            String key = "upgrade.to." + promptType.name();
            if (!prefs.contains(key)) {
                prefsEditor.putBoolean(key, startedBefore);
                needCommit = true;
            }
        }

        // One-time step guarded by switched.to.v2.cert. For returning users it deletes every
        // stored connection-scheduler time and TTL key, and it resets the running service's
        // scheduler when a service holder exists.
        if (!prefs.getBoolean("switched.to.v2.cert", false)) {
            prefsEditor.putBoolean("switched.to.v2.cert", true);
            needCommit = true;

            if (startedBefore) {
                Set removeKeys = new HashSet();

                // Keys are collected first and removed afterwards through the editor. The removals
                // take effect only at the apply below, which runs because needCommit is already
                // true.
                for (String key : prefs.getAll().keySet()) {
                    if (key != null && (
                            key.startsWith("PREF_NAME_CONN_SCHEDULER_TIME_") ||
                            key.startsWith("PREF_NAME_CONN_SCHEDULER_TTL_"))) {
                        removeKeys.add(key);
                    }
                }

                if (!removeKeys.isEmpty()) {
                    Iterator iterator = removeKeys.iterator();
                    while (iterator.hasNext()) {
                        prefsEditor.remove((String)iterator.next());
                    }
                }

                VpnServiceHolder vpnService = VpnServiceHolder.getInstance();
                if (vpnService != null) vpnService.connectionScheduler.reset();
            }
        }

        if (needCommit) prefsEditor.apply();

        // When the OEM disables the first run, it is marked as shown here, before autoStart reads
        // its default from it.
        if (initializedUsingSettings && settings.disableFre && !firstRunExperienceShown) {
            firstRunExperienceShown = true;
            prefsEditor.putBoolean("first.run.experience.shown", true).apply();
        }

        // Decided once: stores true only when the first run was shown, the OEM has not disabled it
        // and the default mode is privacy; in every other case it stores false.
        if (!showUpgradeFre.isStored()) {
            if (firstRunExperienceShown && (!initializedUsingSettings || !settings.disableFre) && defaultMode.isPrivacy()) {
                showUpgradeFre.forceSet(true);
            } else {
                showUpgradeFre.forceSet(false);
            }
        }

        // Auto start defaults to whether the first run was shown. The FCM, diagnostics and
        // old-analytics prefs copy that value the first time they are missing, and diagnostics are
        // also passed on to NotificationHelper2.
        autoStart = prefs.getBoolean("auto.start", firstRunExperienceShown);

        if (!fcmEnabled.isStored()) {
            fcmEnabled.forceSet(autoStart);
        }

        if (!sendDiagnosticData.isStored()) {
            sendDiagnosticData.forceSet(autoStart);
            NotificationHelper2.setDiagnosticsEnabled(appContext, autoStart);
        }

        if (!diagnosticUseOldAnalyticsConfig.isStored()) {
            diagnosticUseOldAnalyticsConfig.forceSet(autoStart);
        }

        boolean oemServiceOff = settings.masterNotificationDefaultDisabled;

        // On a first start the notification is pinned if Clock allows pinning and the OEM has not
        // disabled it, and is disabled otherwise. Returning users get a single forced pin, guarded
        // by masterNotificationStateReenforced, which both branches then set.
        if (!startedBefore) {
            NotificationState timedNotificationState =
                    Clock.canPinNotification() && !oemServiceOff ?
                            NotificationState.PinnedToTop :
                            NotificationState.Disabled;
            prefsEditor.putInt("pref.master.notification.state", timedNotificationState.toInt()).apply();
            masterNotificationStateReenforced.setIfChanged(true);
        } else if (!masterNotificationStateReenforced.loadValue()) {
            if (Clock.canPinNotification() && !oemServiceOff) {
                NotificationState timedNotificationState = NotificationState.PinnedToTop;
                prefsEditor.putInt("pref.master.notification.state", timedNotificationState.toInt()).apply();
            }

            masterNotificationStateReenforced.setIfChanged(true);
        }

        // Normalizes the stored value through NotificationState: 0 is rewritten as 1, and any
        // value other than 1 or 2 is rewritten as 2, so the in-memory state starts as 1 or 2.
        int storedMasterNotificationState = prefs.getInt("pref.master.notification.state", defaultNotificationState);
        masterNotificationState = NotificationState.fromValue(storedMasterNotificationState).toInt();
        if (masterNotificationState != storedMasterNotificationState) {
            prefsEditor.putInt("pref.master.notification.state", masterNotificationState).apply();
        }

        // firstInstallTime stays 0 if the package lookup throws.
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            firstInstallTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException error) {
        }

        // first.launch is written only once. Returning users with a known install time get that
        // install time; everyone else gets the current time.
        if (!prefs.contains("first.launch")) {
            boolean migrating = startedBefore && firstInstallTime > 0;
            firstLaunchTime = migrating ? firstInstallTime : TimeSpan.now();
            prefsEditor.putLong("first.launch", firstLaunchTime).apply();
        } else {
            firstLaunchTime = prefs.getLong("first.launch", TimeSpan.now());
        }

        // Example: with an install at T and a recorded first launch at T plus eight days, the
        // difference reaches the threshold, so firstInstallTime becomes the launch time. At T plus
        // two days it stays T. An install time of 0 from a failed lookup almost always ends up
        // replaced.
        if (firstLaunchTime - firstInstallTime >= 604800000L) {
            // A week or more between install and first launch: use the first launch time instead
            firstInstallTime = firstLaunchTime;
        }

        // Periodic geo-IP checks resume on every start when they are stored as enabled.
        if (geoIpCheckEnabled) {
            webStateManager.start();
        }

        // setSetting stores false and reports the change to ModeController. No listener can be
        // registered yet, because the instance has not been published.
        if (backgroundUsageAlerts && backgroundUsageAlertsDefault) {
            setSetting(SettingKey.BACKGROUND_USAGE_ALERTS, false);
        }

        // Users with any of the legacy paid-feature flags start on the Freemium tier
        boolean hasNonFreePlan = false;
        // Each legacy flag is read with the running result as its default, so a missing key never
        // lowers it. Example: PREF_VIP_STATE true with both autopilot keys absent reads them as
        // true and keeps the result true.
        hasNonFreePlan = getBooleanValue("PREF_VIP_STATE", hasNonFreePlan);
        hasNonFreePlan = getBooleanValue("PREF_SAVINGS_AUTOPILOT_SUPPORTED", hasNonFreePlan) &&
                getBooleanValue("PREF_SAVINGS_AUTOPILOT_ENABLED", hasNonFreePlan) || hasNonFreePlan;
        hasNonFreePlan = getBooleanValue("PREF_LOCKSCREEN_ENABLED", hasNonFreePlan) || hasNonFreePlan;
        // The OEM VIP default counts only when no legacy flag was found and BoostManager is
        // configured.
        if (!hasNonFreePlan && initializedUsingSettings) {
            hasNonFreePlan = settings.vipModeStateDefault != null && settings.vipModeStateDefault || hasNonFreePlan;
        }

        // The legacy keys are removed whatever their values, so on later starts only the OEM
        // default can make hasNonFreePlan true.
        removeKeys(
                "PREF_VIP_STATE",
                "PREF_SAVINGS_AUTOPILOT_SUPPORTED",
                "PREF_SAVINGS_AUTOPILOT_ENABLED",
                "PREF_LOCKSCREEN_ENABLED");

        // An existing stored vipMode is kept; otherwise a user with a legacy or OEM plan starts at
        // the Freemium tier.
        if (hasNonFreePlan && !vipMode.isStored()) {
            vipMode.forceSet(PlanManager.PlanTier.Freemium.ordinal());
        }
    }

    /**
     * Returns null until getInstance has run, so a caller can use the settings only when they
     * already exist.
     */
    public static synchronized AppSettings peekInstance() {
        return instance;
    }

    /**
     * Lazily builds the single instance from the application context. Synchronizing on the class
     * prevents two threads from constructing it twice.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    /**
     * These private accessors lock the instance, the same lock the public getters and setters
     * hold. Every write applies at once, updating memory immediately and the file asynchronously.
     */
    private synchronized String getStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private synchronized long getLongValue(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private synchronized boolean getBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    synchronized private void putStringValue(String key, String value) {
        prefsEditor.putString(key, value).apply();
    }

    synchronized private void putLongValue(String key, long value) {
        prefsEditor.putLong(key, value).apply();
    }

    synchronized private void putBooleanValue(String key, boolean value) {
        prefsEditor.putBoolean(key, value).apply();
    }

    /**
     * Does nothing for a null or empty array; otherwise one apply commits all the removals
     * together.
     */
    synchronized private void removeKeys(String... keys) {
        if (keys != null && keys.length > 0) {
            for (String key : keys) prefsEditor.remove(key);
            prefsEditor.apply();
        }
    }

    synchronized private boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Returns the wrapper already registered for the key and ignores defaultValue in that case.
     * Otherwise the new LongPref registers itself, so the first default given for a key is the one
     * that sticks.
     */
    synchronized public LongPref getLongPref(String key, long defaultValue) {
        LongPref result = (LongPref)longPrefCache.get(key);
        if (result == null) result = new LongPref(key, defaultValue);
        return result;
    }

    synchronized public boolean getState(StateKey key) {
        return stateFlagFor(key).loadValue();
    }

    /**
     * Returns the time stored by the last real change in setState, or the seed time written by
     * initState.
     */
    synchronized public long getChangeTime(StateKey key) {
        return changeTimeFor(key).loadValue();
    }

    /**
     * Writes only on a real change. It then stamps the change time, tells ModeController and
     * returns true. Setting the same value returns false with no timestamp or callback.
     * SettingsListener instances are not notified from here.
     */
    synchronized public boolean setState(StateKey key, boolean value) {
        if (stateFlagFor(key).setIfChanged(value)) {
            changeTimeFor(key).setIfChanged(TimeSpan.now());
            ModeController.getInstance().onPrivacyChanged(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Served from memory, not from preferences; DISCONNECTED_BY_USER is the only key handled by
     * the default branch.
     */
    synchronized public boolean getSetting(SettingKey key) {
        switch (key) {
            case VPN_DIRECT_MODE_ON_WIFI: return directOnWifi;
            case VPN_DIRECT_MODE_ON_MOBILE: return directOnMobile;
            case MOBILE_SAVINGS: return mobileSavingsOn;
            case WIFI_SAVINGS: return wifiSavingsOn;
            case TURBO_SERVICE_AVAILABLE: return turboServiceAvailable;
            case PERIODIC_GEOIP_CHECK_ENABLED: return geoIpCheckEnabled;
            case FIRST_RUN_EXPERIENCE_SHOWN: return firstRunExperienceShown;
            case UNITS_IN_BYTES: return unitsInBytes;
            case BACKGROUND_USAGE_ALERTS: return backgroundUsageAlerts;
            case AUTO_START: return autoStart;
            default: return disconnectedByUser;
        }
    }

    /**
     * Each case returns early through its equality guard, which also ends the recursion between
     * savings, direct mode and qualities. Cases that set modifiedKey are persisted, notified and
     * followed by the cascade below. The direct-mode and turbo cases notify inside the switch and
     * stop there; direct mode is persisted through setState instead.
     */
    synchronized public void setSetting(SettingKey key, boolean value) {
        String modifiedKey = null;

        switch (key) {
            case VPN_DIRECT_MODE_ON_WIFI:
                // Turning direct mode off is refused while VpnMonitor reports an active VPN;
                // turning it on is always allowed. The VPN state manager gets the new value before
                // setState records it.
                if (value == directOnWifi || !value && VpnMonitor.getInstance(appContext).isActive()) break;
                directOnWifi = value;
                VpnStateManager.getInstance(appContext).getDirectModeSettings().setWifi(directOnWifi);
                setState(StateKey.DIRECT_ON_WIFI, value);
                modifiedKey = null;
                listeners.notifySetting(key);
                break;
            case VPN_DIRECT_MODE_ON_MOBILE:
                if (value == directOnMobile || !value && VpnMonitor.getInstance(appContext).isActive()) break;
                directOnMobile = value;
                VpnStateManager.getInstance(appContext).getDirectModeSettings().setMobile(directOnMobile);
                setState(StateKey.DIRECT_ON_MOBILE, value);
                modifiedKey = null;
                listeners.notifySetting(key);
                break;
            case MOBILE_SAVINGS:
                // Enabling mobile savings is refused while traffic is restricted or VpnMonitor is
                // active; disabling it is always accepted.
                if (value == mobileSavingsOn || value && (TrafficPolicy.isRestricted() || VpnMonitor.getInstance(appContext).isActive())) break;
                mobileSavingsOn = value;
                modifiedKey = "pref.mobile.savings";
                break;
            case WIFI_SAVINGS:
                // Same as mobile, except that only an active VpnMonitor blocks enabling.
                if (value == wifiSavingsOn || value && VpnMonitor.getInstance(appContext).isActive()) break;
                wifiSavingsOn = value;
                modifiedKey = "pref.wifi.savings";
                break;
            case TURBO_SERVICE_AVAILABLE:
                if (value == turboServiceAvailable) break;
                turboServiceAvailable = value;
                modifiedKey = null;
                listeners.notifySetting(key);
                break;
            case PERIODIC_GEOIP_CHECK_ENABLED:
                if (value == geoIpCheckEnabled) break;
                geoIpCheckEnabled = value;
                modifiedKey = "geo.ip.check.enabled";

                // Enabling geo-IP checks turns both savings switches off and starts the geo-IP
                // manager; disabling them restores the default savings values. These nested calls
                // run, and persist, before the geo-IP key itself is written below.
                if (value) {
                    setSetting(SettingKey.MOBILE_SAVINGS, false);
                    setSetting(SettingKey.WIFI_SAVINGS, false);
                    webStateManager.start();
                } else {
                    setSetting(SettingKey.MOBILE_SAVINGS, defaultMobileSavings);
                    setSetting(SettingKey.WIFI_SAVINGS, defaultWifiSavings);
                }
                break;
            case FIRST_RUN_EXPERIENCE_SHOWN:
                if (value == firstRunExperienceShown) break;
                firstRunExperienceShown = value;
                modifiedKey = "first.run.experience.shown";
                break;
            case UNITS_IN_BYTES:
                if (value == unitsInBytes) break;
                unitsInBytes = value;
                modifiedKey = "pref.units.in.bytes";
                break;
            case AUTO_START:
                if (value == autoStart) break;
                autoStart = value;
                modifiedKey = "auto.start";
                break;
            case BACKGROUND_USAGE_ALERTS:
                if (value == backgroundUsageAlerts) break;
                backgroundUsageAlerts = value;
                modifiedKey = "pref.background.usage.alerts";
                break;
            case DISCONNECTED_BY_USER:
                if (value == disconnectedByUser) break;
                disconnectedByUser = value;
                modifiedKey = "disconnected.by.user";
                break;
        }

        // modifiedKey is still null here when nothing changed or when the case already sent its
        // own notification.
        if (modifiedKey == null) return;

        prefsEditor.putBoolean(modifiedKey, value);
        prefsEditor.apply();
        listeners.notifySetting(key);

        // Keeps direct mode the inverse of savings. Example: enabling mobile savings calls
        // setSetting(VPN_DIRECT_MODE_ON_MOBILE, false), which does nothing while VpnMonitor is
        // active.
        if (key == SettingKey.MOBILE_SAVINGS) {
            setSetting(SettingKey.VPN_DIRECT_MODE_ON_MOBILE, !mobileSavingsOn);
        } else if (key == SettingKey.WIFI_SAVINGS) {
            setSetting(SettingKey.VPN_DIRECT_MODE_ON_WIFI, !wifiSavingsOn);
        }

        // Enabling savings while every quality level is 0 restores the default levels. Those
        // setQuality calls see the all-zero state end and call setSetting for savings with true
        // again, which the equality guard turns into a no-op.
        if (key == SettingKey.MOBILE_SAVINGS && mobileSavingsOn && allQualitiesZero(true)) {
            resetQualities(true);
        } else if (key == SettingKey.WIFI_SAVINGS && wifiSavingsOn && allQualitiesZero(false)) {
            resetQualities(false);
        }

        // Called for every persisted change, after the cascades above have finished.
        ModeController.getInstance().onSavingsChanged(key);
    }

    /**
     * The default branch serves MASTER_NOTIFICATION_STATE.
     */
    synchronized public int getQuality(QualityKey key) {
        switch (key) {
            case IMAGE_QUALITY_ON_MOBILE: return imageQualityMobile;
            case VIDEO_QUALITY_ON_MOBILE: return videoQualityMobile;
            case AUDIO_QUALITY_ON_MOBILE: return audioQualityMobile;
            case IMAGE_QUALITY_ON_WIFI: return imageQualityWifi;
            case VIDEO_QUALITY_ON_WIFI: return videoQualityWifi;
            case AUDIO_QUALITY_ON_WIFI: return audioQualityWifi;
            default: return masterNotificationState;
        }
    }

    /**
     * The all-zero snapshots are taken before the change, so the method can tell whether this
     * change made a network's levels all zero or ended that state.
     */
    synchronized public void setQuality(QualityKey key, int value) {
        String modifiedKey = null;
        boolean mobileAllZero = allQualitiesZero(true);
        boolean wifiAllZero = allQualitiesZero(false);

        switch (key) {
            case IMAGE_QUALITY_ON_MOBILE:
                if (value == imageQualityMobile) break;
                imageQualityMobile = value;
                modifiedKey = "pref.image.quality";
                break;
            case VIDEO_QUALITY_ON_MOBILE:
                if (value == videoQualityMobile) break;
                videoQualityMobile = value;
                modifiedKey = "pref.video.quality";
                break;
            case AUDIO_QUALITY_ON_MOBILE:
                if (value == audioQualityMobile) break;
                audioQualityMobile = value;
                modifiedKey = "pref.audio.quality";
                break;
            case IMAGE_QUALITY_ON_WIFI:
                if (value == imageQualityWifi) break;
                imageQualityWifi = value;
                modifiedKey = "pref.image.quality.on.wifi";
                break;
            case VIDEO_QUALITY_ON_WIFI:
                if (value == videoQualityWifi) break;
                videoQualityWifi = value;
                modifiedKey = "pref.video.quality.on.wifi";
                break;
            case AUDIO_QUALITY_ON_WIFI:
                if (value == audioQualityWifi) break;
                audioQualityWifi = value;
                modifiedKey = "pref.audio.quality.on.wifi";
                break;
            default:
                if (value == masterNotificationState) break;
                masterNotificationState = value;
                modifiedKey = "pref.master.notification.state";
                break;
        }
        if (modifiedKey == null) return;

        prefsEditor.putInt(modifiedKey, value);
        prefsEditor.apply();
        listeners.notifyQuality(key);

        // A flip in the all-zero state drives savings: reaching all zero turns savings off, and
        // leaving it turns savings on. Example: mobile levels 0,0,0 with image then set to 2 gives
        // a snapshot of true and a current state of false, so MOBILE_SAVINGS is set to true. The
        // mobile branch is skipped when web-ready or restricted, and Wi-Fi is checked only when
        // the mobile branch did not run.
        if (allQualitiesZero(true) != mobileAllZero &&
                !FeatureFlags.isWebReady() && !TrafficPolicy.isRestricted()) {
            setSetting(SettingKey.MOBILE_SAVINGS, mobileAllZero);
        } else if (allQualitiesZero(false) != wifiAllZero) {
            setSetting(SettingKey.WIFI_SAVINGS, wifiAllZero);
        }
    }

    public long getFirstLaunch() {
        return firstLaunchTime;
    }

    /**
     * Equals the first launch time when the launch came a week or more after install; see the
     * constructor.
     */
    public long getFirstInstall() {
        return firstInstallTime;
    }

    /**
     * Returns the wrapper already registered for the key and ignores defaultValue in that case;
     * otherwise the new StringPref registers itself.
     */
    synchronized public StringPref getStringPref(String key, String defaultValue) {
        StringPref result = (StringPref)stringPrefCache.get(key);
        if (result == null) result = new StringPref(key, defaultValue);
        return result;
    }

    /**
     * DataMode values other than Mobile and Wifi are ignored.
     */
    public void setTimelineStart(long value, DataMode dataMode) {
        switch (dataMode) {
            case Mobile:
                mobileTimelineStart = value;
                break;
            case Wifi:
                wifiTimelineStart = value;
                break;
        }
    }

    /**
     * Returns 0 for a mode that was never set in this process or that is not handled.
     */
    public long getTimelineStart(DataMode dataMode) {
        switch (dataMode) {
            case Mobile:
                return mobileTimelineStart;
            case Wifi:
                return wifiTimelineStart;
        }

        return 0L;
    }

    /**
     * The dispatcher's Handler binds to the looper of the thread calling addListener. That thread
     * must therefore have a Looper, and the callbacks arrive on it.
     */
    public void addListener(SettingsListener listener) {
        listeners.addListener(listener);
    }

    /**
     * Matches by identity and drops the callbacks still queued for that listener.
     */
    public void removeListener(SettingsListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * An unsupported prompt type is never reported as upgraded, whatever is stored for it.
     */
    public boolean isUpgradedTo(WebPromptManager.PromptType promptType) {
        return promptType.isSupported()
                && getBooleanValue("upgrade.to." + promptType.name(), false);
    }

    public boolean isFirstRun() {
        return !startedBefore;
    }

    /**
     * Kept as one long pref per permission id, where any nonzero value means the permission was
     * requested; later calls reuse the wrapper from the cache.
     */
    public void markPermissionRequested(String permissionId) {
        getLongPref("PREF_PERMISSION_REQUESTED_" + permissionId, 0)
                .setValue(1);
    }

    public boolean wasPermissionRequested(String permissionId) {
        return getLongPref("PREF_PERMISSION_REQUESTED_" + permissionId, 0)
                .getValue() != 0L;
    }

    /**
     * True only when all three levels for the given network are exactly 0.
     */
    private boolean allQualitiesZero(boolean forMobile) {
        if (forMobile) {
            return imageQualityMobile == 0 && videoQualityMobile == 0 && audioQualityMobile == 0;
        } else {
            return imageQualityWifi == 0 && videoQualityWifi == 0 && audioQualityWifi == 0;
        }
    }

    /**
     * Uses the OEM defaults when BoostManager is configured at the time of the call; otherwise it
     * uses the screen-based defaults with audio at 3. Each setQuality call may cascade into
     * setSetting, as described in setQuality.
     */
    private void resetQualities(boolean forMobile) {
        BoostManager boostManager = BoostManager.getInstance(appContext);

        if (boostManager.isConfigured()) {
            BoostManager.OemFlags settings = boostManager.getSettings();

            if (forMobile) {
                setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE, settings.defaultImageQualityMobile);
                setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE, settings.defaultVideoQualityMobile);
                setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE, settings.defaultAudioQualityMobile);
            } else {
                setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI, settings.defaultImageQualityWifi);
                setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI, settings.defaultVideoQualityWifi);
                setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI, settings.defaultAudioQualityWifi);
            }
        } else {
            if (forMobile) {
                setQuality(QualityKey.IMAGE_QUALITY_ON_MOBILE, defaultImageQualityMobile);
                setQuality(QualityKey.VIDEO_QUALITY_ON_MOBILE, defaultVideoQualityMobile);
                setQuality(QualityKey.AUDIO_QUALITY_ON_MOBILE, 3);
            } else {
                setQuality(QualityKey.IMAGE_QUALITY_ON_WIFI, defaultImageQualityWifi);
                setQuality(QualityKey.VIDEO_QUALITY_ON_WIFI, defaultVideoQualityWifi);
                setQuality(QualityKey.AUDIO_QUALITY_ON_WIFI, 3);
            }
        }
    }

    /**
     * Maps the resolution tier to an image level: high gives 2, medium gives 2 on Wi-Fi and 3 on
     * mobile, and any other tier gives 3.
     */
    private static int defaultImageQuality(boolean forWifi) {
        switch (ScreenSize.getInstance().getResolutionTier()) {
            case HighRes: return 2;
            case MediumRes: return forWifi ? 2 : 3;
            default: return 3;
        }
    }

    /**
     * High resolution gives 1 on Wi-Fi and 2 on mobile, medium gives 2 and 3, and any other tier
     * gives 3.
     */
    private static int defaultVideoQuality(boolean forWifi) {
        switch (ScreenSize.getInstance().getResolutionTier()) {
            case HighRes: return forWifi ? 1 : 2;
            case MediumRes: return forWifi ? 2 : 3;
            default: return 3;
        }
    }

    /**
     * Every StateKey has its own flag; the default branch serves WIFI_BG_BLOCKING.
     */
    private BoolPref stateFlagFor(StateKey key) {
        switch (key) {
            case DIRECT_ON_MOBILE: return directOnMobileState;
            case DIRECT_ON_WIFI: return directOnWifiState;
            case PRIVACY_ON_MOBILE: return privacyOnMobileState;
            case PRIVACY_ON_WIFI: return privacyOnWifiState;
            case DISCONNECTED: return disconnectedState;
            case MOBILE_BLOCKING: return mobileBlockingState;
            case WIFI_BLOCKING: return wifiBlockingState;
            case MOBILE_BG_BLOCKING: return mobileBgBlockingState;
            default: return wifiBgBlockingState;
        }
    }

    /**
     * Mirrors stateFlagFor, so each key's flag and timestamp always come as a matching pair.
     */
    private LongPref changeTimeFor(StateKey key) {
        switch (key) {
            case DIRECT_ON_MOBILE: return directOnMobileChangeTime;
            case DIRECT_ON_WIFI: return directOnWifiChangeTime;
            case PRIVACY_ON_MOBILE: return privacyOnMobileChangeTime;
            case PRIVACY_ON_WIFI: return privacyOnWifiChangeTime;
            case DISCONNECTED: return disconnectedChangeTime;
            case MOBILE_BLOCKING: return mobileBlockingChangeTime;
            case WIFI_BLOCKING: return wifiBlockingChangeTime;
            case MOBILE_BG_BLOCKING: return mobileBgBlockingChangeTime;
            default: return wifiBgBlockingChangeTime;
        }
    }

    /**
     * A negative change time marks a pair that has not been seeded. Both writes go through
     * setIfChanged, so a flag that already equals initialValue is not rewritten.
     */
    private void initState(StateKey key, boolean initialValue) {
        if (changeTimeFor(key).loadValue() < 0) {
            changeTimeFor(key).setIfChanged(TimeSpan.now());
            stateFlagFor(key).setIfChanged(initialValue);
        }
    }

    /**
     * The SIM country wins. When it is empty, the stored consent country is used unless it is
     * empty or invalid, in which case the fallback country is used.
     */
    private static String detectCountry(Context context, String consentCountry) {
        String country = AdCountryUtils.getSimCountry((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

        if (StringUtils.isEmpty(country)) {
            if (StringUtils.isEmpty(consentCountry) || AdCountryUtils.isInvalidCountry(consentCountry))
                country = AdCountryUtils.getFallbackCountry();
            else
                country = consentCountry;
        }

        return country;
    }

    /**
     * Without the new usage API, access is checked only on API 22 and only when isOnlyOwnAppRunning
     * holds. MODE_DEFAULT defers to the permission check, and any other mode means no access.
     */
    private static boolean hasUsageAccess() {
        if (!FeatureFlags.newUsageApi && (Build.VERSION.SDK_INT != 22 ||
                !UsageAccessHelper.isOnlyOwnAppRunning())) return false;

        boolean hasAccess = false;
        Context context = BoostApplication.getAppContext();
        int uid = android.os.Process.myUid();
        String packageName = context.getPackageName();

        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED grants access
        // directly, and MODE_DEFAULT defers to the permission check.
        switch (((AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE))
                .checkOpNoThrow("android:get_usage_stats", uid, packageName)) {
            case AppOpsManager.MODE_DEFAULT:
                hasAccess = Clock.hasPermission(Manifest.permission.PACKAGE_USAGE_STATS);
                break;
            case AppOpsManager.MODE_ALLOWED:
                hasAccess = true;
                break;
        }

        return hasAccess;
    }

    /**
     * Cached wrapper for a string key. The first read loads from preferences and later reads use
     * the cache. Writes go through only when StringUtils.equals reports a difference.
     */
    public class StringPref {
        private final String key;
        private final String defaultValue;
        private String cachedValue;
        private boolean loaded;

        private StringPref(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            // Registers in stringPrefCache, replacing any earlier wrapper registered for the same
            // key.
            stringPrefCache.put(key, this);
        }

        private String loadValue() {
            if (!loaded) {
                cachedValue = getStringValue(key, defaultValue);
                loaded = true;
            }

            return cachedValue;
        }

        /**
         * Returns whether a write happened; the cache is updated right after the write is queued.
         */
        private boolean setIfChanged(String value) {
            if (!StringUtils.equals(loadValue(), value)) {
                putStringValue(key, value);
                cachedValue = value;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Lets a listener match the key it was notified with against this pref.
         */
        public boolean keyEquals(String key) {
            return StringUtils.equals(this.key, key);
        }

        synchronized public String getValue() {
            return loadValue();
        }

        synchronized public boolean setValue(String value) {
            return setIfChanged(value);
        }

        /**
         * Listeners hear only real changes, as a string message carrying this pref's key.
         */
        public boolean setAndNotify(String value) {
            if (setValue(value)) {
                listeners.notifyStringChanged(key);
                return true;
            }

            return false;
        }
    }

    /**
     * Same lazy cache as StringPref, with forceSet added for one-time decisions that must be
     * stored even when the value matches the default.
     */
    public class LongPref {
        private final String key;
        private final long defaultValue;
        private long cachedValue;
        private boolean loaded;

        private LongPref(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            longPrefCache.put(key, this);
        }

        private long loadValue() {
            if (!loaded) {
                cachedValue = getLongValue(key, defaultValue);
                loaded = true;
            }

            return cachedValue;
        }

        private boolean setIfChanged(long value) {
            if (loadValue() != value) {
                putLongValue(key, value);
                cachedValue = value;
                return true;
            } else {
                return false;
            }
        }

        public boolean keyEquals(String key) {
            return StringUtils.equals(this.key, key);
        }

        /**
         * Narrows with a plain cast, so values outside the int range wrap around.
         */
        public int getIntValue() {
            return (int)getValue();
        }

        synchronized public long getValue() {
            return loadValue();
        }

        /**
         * Checks the file, not the cache, so a pref that has only ever returned its default
         * reports false.
         */
        public boolean isStored() {
            return hasKey(key);
        }

        synchronized public boolean setValue(long value) {
            return setIfChanged(value);
        }

        /**
         * Writes even when the value is unchanged, which makes isStored true afterwards.
         */
        void forceSet(long value) {
            putLongValue(key, value);
            cachedValue = value;
            loaded = true;
        }

        /**
         * Also notifies through the string channel, so a listener tells prefs apart by their key.
         */
        public boolean setAndNotify(long value) {
            if (setValue(value)) {
                listeners.notifyStringChanged(key);
                return true;
            }

            return false;
        }
    }

    /**
     * Uses the same lazy cache as LongPref but registers in no map. Two BoolPref objects for one
     * key would each keep their own cached copy and would not see each other's writes.
     */
    public class BoolPref {
        private final String key;
        private final boolean defaultValue;
        private boolean cachedValue;
        private boolean loaded;

        private BoolPref(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        private boolean loadValue() {
            if (!loaded) {
                cachedValue = getBooleanValue(key, defaultValue);
                loaded = true;
            }

            return cachedValue;
        }

        /**
         * Writes unconditionally and marks the value loaded; the constructor uses it for flags
         * that must be recorded once.
         */
        private void forceSet(boolean value) {
            putBooleanValue(key, value);
            cachedValue = value;
            loaded = true;
        }

        private boolean setIfChanged(boolean value) {
            if (loadValue() != value) {
                putBooleanValue(key, value);
                cachedValue = value;
                return true;
            } else {
                return false;
            }
        }

        public boolean keyEquals(String key) {
            return StringUtils.equals(this.key, key);
        }

        synchronized public boolean getValue() {
            return loadValue();
        }

        public boolean isStored() {
            return hasKey(key);
        }

        synchronized public boolean setValue(boolean value) {
            return setIfChanged(value);
        }

        public boolean setAndNotify(boolean value) {
            if (setValue(value)) {
                listeners.notifyStringChanged(key);
                return true;
            }

            return false;
        }
    }

    /**
     * Every method locks the list, so registration and notification from different threads do not
     * interleave. Notifying only queues messages and returns.
     */
    private class ListenerList {
        private final List listeners = new ArrayList();

        synchronized public void addListener(SettingsListener listener) {
            listeners.add(new ListenerDispatcher(listener));
        }

        synchronized public void notifySetting(SettingKey setting) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) ((ListenerDispatcher)iterator.next()).sendSetting(setting);
        }

        synchronized public void notifyQuality(QualityKey quality) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) ((ListenerDispatcher)iterator.next()).sendQuality(quality);
        }

        synchronized public void notifyStringChanged(String key) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) ((ListenerDispatcher)iterator.next()).sendString(key);
        }

        synchronized public boolean removeListener(SettingsListener listener) {
            for (int i = 0; i < listeners.size(); i++) {
                ListenerDispatcher dispatcher = (ListenerDispatcher)listeners.get(i);
                if (dispatcher.listener == listener) {
                    dispatcher.cancelPending();
                    listeners.remove(i);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Turns change notifications into Handler messages for one listener. Setting and quality
     * messages carry only a code. The value is read with getSetting or getQuality when the message
     * is handled, so the listener sees the value current at delivery.
     */
    private class ListenerDispatcher {
        private final SettingsListener listener;
        private final Handler handler = new Handler(new Handler.Callback() {
            @Override
            @SuppressWarnings("fallthrough")
            public boolean handleMessage(Message message) {
                // Unknown codes return false, so the Handler treats those messages as not handled.
                switch (message.what) {
                    case 0:
                    case 1: // VPN_DIRECT_MODE_ON_MOBILE
                    case 2: // VPN_DIRECT_MODE_ON_WIFI
                    case 4: // PERIODIC_GEOIP_CHECK_ENABLED
                    case 5: // FIRST_RUN_EXPERIENCE_SHOWN
                    case 7: // UNITS_IN_BYTES
                    case 12: // AUTO_START
                    case 13: // DISCONNECTED_BY_USER
                    case 17: // BACKGROUND_USAGE_ALERTS
                    case 19: // MOBILE_SAVINGS
                    case 20: // WIFI_SAVINGS
                        SettingKey setting = settingForMessage(message.what);
                        listener.onSettingChanged(setting, getSetting(setting));
                        return true;
                    case 3: // TURBO_SERVICE_AVAILABLE
                        listener.onSettingChanged(SettingKey.TURBO_SERVICE_AVAILABLE,
                                getSetting(SettingKey.TURBO_SERVICE_AVAILABLE));
                        return true;
                    case 6: // MASTER_NOTIFICATION_STATE
                    case 8: // IMAGE_QUALITY_ON_MOBILE
                    case 9: // VIDEO_QUALITY_ON_MOBILE
                    case 10: // IMAGE_QUALITY_ON_WIFI
                    case 11: // VIDEO_QUALITY_ON_WIFI
                    case 14: // AUDIO_QUALITY_ON_MOBILE
                    case 15: // AUDIO_QUALITY_ON_WIFI
                        QualityKey quality = qualityForMessage(message.what);
                        listener.onQualityChanged(quality, getQuality(quality));
                        return true;
                    case 16: // STRING
                        listener.onStringChanged((String)message.obj);
                        return true;
                    default:
                        return false;
                }
            }
        });

        public ListenerDispatcher(SettingsListener listener) {
            this.listener = listener;
        }

        /**
         * Gives each SettingKey a distinct code matching the cases in handleMessage;
         * settingForMessage is its inverse.
         */
        private int messageForSetting(SettingKey key) {
            switch (key) {
                case TURBO_SERVICE_AVAILABLE:
                    return 3;
                case VPN_DIRECT_MODE_ON_MOBILE:
                    return 1;
                case VPN_DIRECT_MODE_ON_WIFI:
                    return 2;
                case DISCONNECTED_BY_USER:
                    return 13;
                case MOBILE_SAVINGS:
                    return 19;
                case WIFI_SAVINGS:
                    return 20;
                case PERIODIC_GEOIP_CHECK_ENABLED:
                    return 4;
                case FIRST_RUN_EXPERIENCE_SHOWN:
                    return 5;
                case UNITS_IN_BYTES:
                    return 7;
                case AUTO_START:
                    return 12;
                case BACKGROUND_USAGE_ALERTS:
                    return 17;
                default:
                    return 13;
            }
        }

        private SettingKey settingForMessage(int what) {
            switch (what) {
                case 1:
                    return SettingKey.VPN_DIRECT_MODE_ON_MOBILE;
                case 2:
                    return SettingKey.VPN_DIRECT_MODE_ON_WIFI;
                case 19:
                    return SettingKey.MOBILE_SAVINGS;
                case 20:
                    return SettingKey.WIFI_SAVINGS;
                case 3:
                    return SettingKey.TURBO_SERVICE_AVAILABLE;
                case 4:
                    return SettingKey.PERIODIC_GEOIP_CHECK_ENABLED;
                case 5:
                    return SettingKey.FIRST_RUN_EXPERIENCE_SHOWN;
                case 7:
                    return SettingKey.UNITS_IN_BYTES;
                case 12:
                    return SettingKey.AUTO_START;
                case 17:
                    return SettingKey.BACKGROUND_USAGE_ALERTS;
                case 13:
                default:
                    return SettingKey.DISCONNECTED_BY_USER;
            }
        }

        /**
         * Inverse of qualityForMessage; MASTER_NOTIFICATION_STATE gets code 6 through the default
         * branch.
         */
        private int messageForQuality(QualityKey key) {
            switch (key) {
                case IMAGE_QUALITY_ON_MOBILE:
                    return 8;
                case VIDEO_QUALITY_ON_MOBILE:
                    return 9;
                case AUDIO_QUALITY_ON_MOBILE:
                    return 14;
                case IMAGE_QUALITY_ON_WIFI:
                    return 10;
                case VIDEO_QUALITY_ON_WIFI:
                    return 11;
                case AUDIO_QUALITY_ON_WIFI:
                    return 15;
                default:
                    return 6;
            }
        }

        private QualityKey qualityForMessage(int what) {
            switch (what) {
                case 8:
                    return QualityKey.IMAGE_QUALITY_ON_MOBILE;
                case 9:
                    return QualityKey.VIDEO_QUALITY_ON_MOBILE;
                case 14:
                    return QualityKey.AUDIO_QUALITY_ON_MOBILE;
                case 10:
                    return QualityKey.IMAGE_QUALITY_ON_WIFI;
                case 11:
                    return QualityKey.VIDEO_QUALITY_ON_WIFI;
                case 15:
                    return QualityKey.AUDIO_QUALITY_ON_WIFI;
                default:
                    return QualityKey.MASTER_NOTIFICATION_STATE;
            }
        }

        /**
         * Drops any queued message with the same code first, so a burst of changes to one key is
         * delivered once.
         */
        private void scheduleMessage(int what) {
            handler.removeMessages(what);
            handler.sendMessage(handler.obtainMessage(what));
        }

        /**
         * Clears every code this dispatcher can send, including string messages, so a removed
         * listener gets none of the callbacks still in the queue.
         */
        public void cancelPending() {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(19);
            handler.removeMessages(20);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(17);
            handler.removeMessages(7);
            handler.removeMessages(8);
            handler.removeMessages(9);
            handler.removeMessages(10);
            handler.removeMessages(11);
            handler.removeMessages(14);
            handler.removeMessages(15);
            handler.removeMessages(12);
            handler.removeMessages(13);
            handler.removeMessages(16);
        }

        public void sendSetting(SettingKey key) {
            scheduleMessage(messageForSetting(key));
        }

        public void sendQuality(QualityKey key) {
            scheduleMessage(messageForQuality(key));
        }

        /**
         * String messages are not merged: each change is queued with its key as the message
         * object.
         */
        public void sendString(String key) {
            handler.sendMessage(handler.obtainMessage(16, key));
        }
    }

    /**
     * Callbacks run on the thread whose looper the dispatcher's Handler was bound to, after the
     * change has already been applied.
     */
    public interface SettingsListener {
        void onSettingChanged(SettingKey key, boolean val);
        void onStringChanged(String key);
        void onQualityChanged(QualityKey key, int val);
    }

    /**
     * Empty implementations let a subclass override only the callbacks it needs.
     */
    public static abstract class SettingsListenerAdapter implements AppSettings.SettingsListener {
        @Override
        public void onSettingChanged(SettingKey key, boolean val) { }
        @Override
        public void onStringChanged(String key) { }
        @Override
        public void onQualityChanged(QualityKey key, int val) { }
    }

}
