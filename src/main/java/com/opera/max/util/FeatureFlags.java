/*
 * Works out once per process which edition is running, from the package name, and derives from
 * that edition and from the platform API level the switches the rest of the app reads. The Edition
 * enum holds the edition predicates, many of them aliases of a few base checks. The static fields
 * are fixed during class initialization, while the methods ask getEdition() on each call, and
 * getEdition caches the detected value in mode. The instance methods also pick notification and
 * privacy strings, fill the opt-in cards and turn on mobile savings through UDSUtils,
 * VpnStateManager and ResourceMapper.
 */
package com.opera.max.util;

import android.os.Build;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostManager;
import com.opera.max.web.CountryManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;

import app.ui.StringUtils;
import com.opera.max.global.R;

/**
 * A feature flags application controller.
 */
@SuppressWarnings("ConstantConditions")
public class FeatureFlags {

    /**
     * getNotificationText maps each kind to a string resource id. The Privacy kinds always go
     * through ResourceMapper, the MobileSavings kinds depend on the edition, and the plain Savings
     * kinds always return fixed R.string ids.
     */
    public enum NotificationKind {
        PrivacyProgressOn,
        PrivacyProgressOff,
        PrivacyTurnedOn,
        PrivacyTurnedOff,
        PrivacyTurnedOnText,
        PrivacyTurnedOffText,
        MobileSavingsProgressOn,
        MobileSavingsProgressOff,
        MobileSavingsTurnedOn,
        MobileSavingsTurnedOff,
        MobileSavingsTurnedOnText,
        MobileSavingsTurnedOffText,
        SavingsProgressOn,
        SavingsProgressOff,
        SavingsTurnedOn,
        SavingsTurnedOff,
        SavingsTurnedOnText,
        SavingsTurnedOffText
    }

    /**
     * Resolved by getPrivacyText, where PrivacyOn and PrivacyOff also depend on whether the
     * timeline mode is Wi-Fi.
     */
    public enum PrivacyAction {
        PrivacyOn,
        PrivacyOff,
        PrivacyReport
    }

    /**
     * Chosen by detectEdition from the package name. The first name it checks gives SAMSUNG_OEM or
     * SAMSUNG_OEM_PUBLIC_MODE, the second gives SAMSUNG_GO, and any other name gives PUBLIC.
     */
    public enum Edition {
        PUBLIC,
        SAMSUNG_OEM,
        SAMSUNG_OEM_PUBLIC_MODE, // OEM APP with public features
        SAMSUNG_GO;

        public boolean isPublic() {
            return this == PUBLIC;
        }

        /**
         * PUBLIC, SAMSUNG_GO and SAMSUNG_OEM_PUBLIC_MODE pass. isActive, isEnabled, isWebEnabled
         * and isSavingsOffPageAllowed just return this, so changing it changes all of them.
         */
        public boolean isSupportedPlatform() {
            return isPublic() || isSamsungGoEdition() || isOemPublicMode();
        }

        /**
         * Only PUBLIC and SAMSUNG_OEM_PUBLIC_MODE have Wi-Fi features. FeatureFlags.supportsWifi
         * stores this once during class initialization.
         */
        public boolean isWifiSupported() {
            return isPublic() || isOemPublicMode();
        }

        public boolean isSamsungGoEdition() {
            return this == SAMSUNG_GO;
        }

        public boolean isSamsungOemEdition() {
            return this == SAMSUNG_OEM;
        }

        /**
         * True for both variants of the OEM package, whichever one detectEdition picked.
         */
        public boolean isOemOrPublicMode() {
            return isSamsungOemEdition() || isOemPublicMode();
        }

        /**
         * The two editions that are not in public mode. The sandbox, notSandbox, showMobileCard
         * and refreshDelayMs fields are derived from this check.
         */
        public boolean isSamsungOemOrGo() {
            return isSamsungOemEdition() || isSamsungGoEdition();
        }

        public boolean isOemPublicMode() {
            return this == SAMSUNG_OEM_PUBLIC_MODE;
        }

        /**
         * This predicate and the ones after it down to isNotSamsungGo only rename or negate the
         * base checks above, so they always agree with them.
         */
        public boolean isGlobal() {
            return isPublic();
        }

        public boolean isOem() {
            return isSamsungOemEdition();
        }

        public boolean isOemEdition() {
            return isSamsungOemEdition();
        }

        public boolean isGoEdition() {
            return isSamsungGoEdition();
        }

        public boolean isOemOrGoEdition() {
            return isSamsungOemOrGo();
        }

        public boolean isNotSamsungGo() {
            return !isSamsungGoEdition();
        }

        /** The Go edition is the light one, with fewer features. */
        public boolean isLite() {
            return isSamsungGoEdition();
        }

        public boolean isCompact() {
            return isSamsungGoEdition();
        }

        public boolean isBasic() {
            return isSamsungGoEdition();
        }

        /** The OEM package running with public features. */
        public boolean isAlternate() {
            return isOemPublicMode();
        }

        public boolean isAlternative() {
            return isOemPublicMode();
        }

        /** The app's own features run (every edition but plain SAMSUNG_OEM). */
        public boolean isActive() {
            return isSupportedPlatform();
        }

        public boolean isEnabled() {
            return isSupportedPlatform();
        }

        public boolean isWebEnabled() {
            return isSupportedPlatform();
        }

        public boolean isSavingsOffPageAllowed() {
            return isSupportedPlatform();
        }

        /**
         * Returns the same cached value as FeatureFlags.getEdition(), so the package name is read
         * only once.
         */
        public static Edition get() {
            return getEdition();
        }

        /** The Go edition is limited to fewer features. */
        public boolean isLimited() {
            return isSamsungGoEdition();
        }

        /** App management (blocking apps) is left out of the limited Go edition. */
        public boolean allowsAppManagement() {
            return !isLimited();
        }

        public boolean usesUsageAccess() {
            return !isSamsungGoEdition();
        }

        /** The public edition knows Facebook's own app, to save data in its web view. */
        public boolean usesFacebookFlag() {
            return isPublic();
        }
    }

    /**
     * These fields are computed during class initialization. The first use of FeatureFlags
     * therefore runs detectEdition, which calls getPackageName on
     * BoostApplication.getAppContext(), so that context must already exist. The values then stay
     * the same for the rest of the process.
     */
    public static final boolean sandbox = getEdition().isSamsungOemOrGo();
    public static final boolean notSandbox = !getEdition().isSamsungOemOrGo();
    /**
     * False for SAMSUNG_OEM and SAMSUNG_GO, the opposite of shouldHideCards.
     */
    public static final boolean showMobileCard = !getEdition().isSamsungOemOrGo();

    /**
     * Zero for the OEM and Go editions. Otherwise 15 * 60000 = 900000 ms, which is 15 minutes.
     */
    public static final long refreshDelayMs = getEdition().isSamsungOemOrGo()?0:15*60000;
    /**
     * Picked by edition. SAMSUNG_OEM and SAMSUNG_GO each get their own suffix, and PUBLIC and
     * SAMSUNG_OEM_PUBLIC_MODE both fall through to ".PreinstallProvider".
     */
    public static final String preinstallProvider = getEdition().isSamsungOemEdition()?
            ".PreinstallProviderSamsung"
            : getEdition().isSamsungGoEdition()?
            ".PreinstallProviderSamsungGo"
            : ".PreinstallProvider";
    /** Appended to the preinstall package name, it gives the authority of its provider. */
    public static final String PREINSTALL_AUTHORITY_SUFFIX = preinstallProvider;
    public static final String authoritySuffix = preinstallProvider;
    /**
     * The Wi-Fi scan, protection, alerts and secure Wi-Fi checks below all return this value
     * unchanged.
     */
    public static final boolean supportsWifi = getEdition().isWifiSupported();
    public static final boolean notSamsungGo = !getEdition().isSamsungGoEdition();
    public static final boolean isSamsungGo = getEdition().isSamsungGoEdition();

    /**
     * Has no initializer on purpose. The static fields above already call getEdition() while the
     * class initializes, and an explicit initializer here would run after them and reset the
     * detected value to null.
     */
    private static Edition mode;

    private FeatureFlags() {};
    /**
     * Created by getInstance. The constructor is private, so that method is the only way to get an
     * instance.
     */
    private static FeatureFlags instance;

    /**
     * Synchronized so that concurrent first callers run detectEdition only once. Later calls
     * return the cached value without reading the package name again.
     */
    public static synchronized Edition getEdition() {
        if (mode==null) {
            mode = detectEdition();
        }
        return mode;
    }

    private static Edition detectEdition() {
        // The package name alone decides the edition; no build switch is involved.
        String pkg = BoostApplication.getAppContext().getPackageName();
        if (StringUtils.equals(pkg, "com.opera.max.oem")) {
            // udsEnabled is the compile-time constant true, so this branch is always taken, and
            // UDSUtils.isUdsMode decides between plain SAMSUNG_OEM and its public mode.
            if (com.opera.max.util.FeatureFlags.udsEnabled) {
                UDSUtils.setUdsSupported(true);
                return UDSUtils.isUdsMode() ?
                        Edition.SAMSUNG_OEM :
                        Edition.SAMSUNG_OEM_PUBLIC_MODE;
            } else {
                return Edition.SAMSUNG_OEM;
            }
        } else if (StringUtils.equals(pkg, "com.samsung.max.go")) {
            return Edition.SAMSUNG_GO;
        } else {
            return Edition.PUBLIC;
        }
    }

    /**
     * Lazy singleton, synchronized so concurrent first callers share one instance.
     */
    // What the platform the app runs on offers.
    public static final boolean networkCallbackSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Like the field above it, each SDK_INT switch here is read once during class initialization
     * and is true from the named API level upward.
     */
    public static final boolean supportsDefaultNetworkCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean supportsCallbackHandler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean supportsClearCapabilities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public static final boolean supportsConnectionOwnerUid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean supportsMatchAll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean channelsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean useChannels = channelsEnabled;
    public static final boolean checkChannelBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean useApplicationOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean useCreateChooser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean useExpandedLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean useSecurePrefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean hasIconApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean shortcutApiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * Unlike shortcutApiEnabled, this does not depend on the API level.
     */
    public static final boolean shortcutsEnabled = true;
    public static final boolean eventQueriesEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean newUsageApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean backgroundLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean preciseLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public static final boolean locationEnabled = true;
    public static final boolean noStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    /**
     * The one inverted switch: true only on platforms older than O.
     */
    public static final boolean runBackgroundTask = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    public static final boolean legacyTetheringDisabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean layoutBehindSystemBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    public static final boolean NETWORK_STATS_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean POWER_WHITELIST_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean notificationsSupported = true;
    /** Alarms that fire in idle mode, without the permission that exact ones need. */
    public static final boolean useIdleAlarm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * Fixed off, whatever useIdleAlarm says.
     */
    public static final boolean useExactIdleAlarm = false;
    public static final boolean immersiveUiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean wifiStandardEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final boolean securityFromWifiInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    /**
     * Copies sandbox, which is declared earlier and so is already set when this initializer runs.
     */
    public static final boolean sandboxed = sandbox;

    // Switches of this build.
    /** The default of a long setting shared between editions: none. */
    public static final long sharedLongDefault = 0L;
    /**
     * Each build switch is a compile-time constant, so the compiler inlines it into the classes
     * that read it. Changing one means rebuilding those classes.
     */
    public static final boolean debug = false;
    /**
     * Read by detectEdition. Setting it to false makes the OEM package always run as plain
     * SAMSUNG_OEM, never in public mode.
     */
    public static final boolean udsEnabled = true;
    public static final boolean newLayoutEnabled = true;
    public static final boolean bannerType2Supported = true;
    public static final boolean keepCardAfterAdd = false;
    public static final boolean showExtraDetails = false;
    public static final boolean nightLockEnabled = false;
    public static final boolean ignoreExifOrientation = false;
    public static final boolean dataCheckDisabled = false;
    public static final boolean telephonyDisabled = false;
    public static final boolean retryWhenOffline = false;
    public static final boolean skipDelay = false;
    public static final boolean useMobileServicePackage = false;
    public static final boolean blockMobileService = false;

    /**
     * Off only in plain SAMSUNG_OEM. isDnsEnabled and hasDnsPicker use the same check.
     */
    public static boolean isDrawerEnabled() {
        return getEdition().isSupportedPlatform();
    }

    public static boolean isDnsEnabled() {
        return getEdition().isSupportedPlatform();
    }

    public static boolean hasDnsPicker() {
        return isDnsEnabled();
    }

    /**
     * True for every edition except SAMSUNG_GO.
     */
    public static boolean hasSavingsNotificationSetting() {
        return !getEdition().isSamsungGoEdition();
    }

    /** Wi-Fi scanning comes with the editions that have Wi-Fi features. */
    public static boolean isWifiScanEnabled() {
        return supportsWifi;
    }

    /**
     * Like isWifiScanEnabled and the aliases below, this returns supportsWifi, which is fixed
     * during class initialization and cannot change while the process runs.
     */
    public static boolean isWifiScanAvailable() {
        return supportsWifi;
    }

    public static boolean hasWifiScan() {
        return supportsWifi;
    }

    public static boolean isScanFeatureEnabled() {
        return supportsWifi;
    }

    public static boolean isProtectionSupported() {
        return supportsWifi;
    }

    /** The whole feature set: the public edition. */
    public static boolean isFullFeatureSet() {
        return getEdition().isPublic();
    }

    public static boolean isFullBuild() {
        return isFullFeatureSet();
    }

    public static boolean isFullVersion() {
        return isFullFeatureSet();
    }

    /** The Go edition has no data savings. */
    public static boolean isSavingsUnavailable() {
        return getEdition().isSamsungGoEdition();
    }

    /**
     * Instance version of Edition.isEnabled; it reads the cached edition on each call.
     */
    public boolean isEnabled() {
        return getEdition().isSupportedPlatform();
    }

    /** The permission that the savings run under: the user's approval of the app's VPN. */
    public static class SavingsPermission {
        /**
         * Always checks with the application context, never a context passed in by the caller.
         */
        public boolean isNeeded() {
            return VpnStateManagerUtils.needsPreparation(BoostApplication.getAppContext());
        }

        /** Shows the system's VPN approval. */
        public void request(VpnStateManagerUtils.VpnActivity activity) {
            // A failed preparation is logged and swallowed, so no exception reaches the caller.
            try {
                activity.prepareVpn(null);
            } catch (VpnStateManagerUtils.VpnPreparationException e) {
                Logger.error("FeatureFlags", "VPN approval failed: ", e);
            }
        }
    }

    public static SavingsPermission getSavingsPermission() {
        // Returns a new object on each call. SavingsPermission has no fields, so any instance
        // behaves the same.
        return new SavingsPermission();
    }

    public static FeatureFlags getConfig() {
        // Returns the same singleton as getInstance.
        return getInstance();
    }

    public static boolean isWifiAlertsEnabled() {
        return supportsWifi;
    }

    public static boolean isNotificationSupported() {
        return notificationsSupported;
    }

    public boolean isOem() {
        return getEdition().isSamsungOemEdition();
    }

    public boolean isGoEdition() {
        return getEdition().isSamsungGoEdition();
    }

    /** Secure Wi-Fi (Wi-Fi protection) comes with the editions that have Wi-Fi features. */
    public boolean isSecureWifiEnabled() {
        return supportsWifi;
    }

    public boolean isOemBuild() {
        // True for both OEM package variants, public mode included, unlike isOem and isOemEdition,
        // which leave public mode out.
        return getEdition().isOemOrPublicMode();
    }

    public boolean isOemEdition() {
        return getEdition().isSamsungOemEdition();
    }

    /** The OEM build keeps its data to the device's secure storage. */
    public boolean isSecure() {
        return getEdition().isSamsungOemEdition();
    }

    public boolean isSettingsTabBarEnabled() {
        // Uses the same check as isOemBuild.
        return getEdition().isOemOrPublicMode();
    }

    public boolean shouldHideCards() {
        // True for the two editions not in public mode. The static showMobileCard is its negation,
        // fixed during class initialization.
        return getEdition().isSamsungOemOrGo();
    }

    /** Reads the edition now, so later calls don't have to. */
    public void initialize() {
        getEdition();
    }

    public int getNotificationStringId(NotificationKind type) {
        // Same as getNotificationText.
        return getNotificationText(type);
    }

    public static synchronized FeatureFlags getInstance() {
        // FeatureFlags has no instance fields, so all its instance methods depend only on the
        // cached edition and the services they call.
        return instance==null ? instance = new FeatureFlags() : instance;
    }

    public boolean isSamsungOem() {
        return getEdition().isSamsungOemEdition();
    }

    /**
     * isNotSamsungGo and the variants below all negate isSamsungGoEdition on the cached edition,
     * so they always agree.
     */
    public static boolean isNotSamsungGo() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoSavings() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoPrivacy() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isWebReady() {
        // Delegates to BoostManager and does not depend on the edition.
        return BoostManager.isReady();
    }

    public static boolean isNotSamsungGoMode() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoEnabled() {
        return isNotSamsungGoMode();
    }

    public static boolean isWebFeatureEnabled() {
        // Delegates to CountryManager and does not depend on the edition.
        return CountryManager.isAvailable();
    }

    private boolean isUdsAvailable() {
        // The edition test comes first, so the UDSUtils check runs only in plain SAMSUNG_OEM.
        // SAMSUNG_OEM_PUBLIC_MODE never reports UDS as available here.
        return getEdition().isSamsungOemEdition()
                && UDSUtils.isUdsAvailable(BoostApplication.getAppContext());
    }

    public boolean isTestMode() {
        return false;
    }

    /**
     * isUdsEnabled and isOemUdsReady both just return isUdsAvailable.
     */
    public boolean isUdsEnabled() {
        return isUdsAvailable();
    }

    public boolean isWifiUnprotected() {
        // Without UDS this returns false whatever the Wi-Fi state. With UDS, Wi-Fi counts as
        // unprotected when WebConnectionManager has the Wi-Fi network disabled.
        if (isUdsEnabled()) {
            return !WebConnectionManager.ensureInstance(BoostApplication.getAppContext())
                        .isNetworkEnabled(WebConnectionManager.NetworkType.Wifi);
        }

        return false;
    }

    public boolean isOemUdsReady() {
        return isUdsAvailable();
    }

    public int getNotificationText(NotificationKind type) {
        // For example, MobileSavingsTurnedOn in SAMSUNG_OEM resolves its key through
        // ResourceMapper.getSettingsStringId, while PUBLIC returns
        // R.string.v2_notification_mobile_savings_turned_on_2 directly.
        switch (type) {
            case PrivacyProgressOn:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_progress_on);
            case PrivacyProgressOff:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_progress_off);
            case PrivacyTurnedOn:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_on);
            case PrivacyTurnedOff:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_off);
            case PrivacyTurnedOnText:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_on_text);
            case PrivacyTurnedOffText:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_off_text);
            case MobileSavingsProgressOn:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_progress_on_2)
                        : R.string.v2_notification_mobile_savings_progress_on_2;
            case MobileSavingsProgressOff:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_progress_off_2)
                        : R.string.v2_notification_mobile_savings_progress_off_2;
            case MobileSavingsTurnedOn:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ULTRA_DATA_SAVING_MODE_ENABLED_MBODY_ABB)
                        : R.string.v2_notification_mobile_savings_turned_on_2;
            case MobileSavingsTurnedOff:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_turned_off)
                        : R.string.v2_notification_mobile_savings_turned_off_2;
            // The Text kinds check for the Go edition instead of the OEM one.
            case MobileSavingsTurnedOnText:
                return getEdition().isSamsungGoEdition()
                        ? R.string.v2_new_notification_savings_turned_on_text_abb
                        : R.string.v2_notification_savings_turned_on_text_abb_2;
            case MobileSavingsTurnedOffText:
                return getEdition().isSamsungGoEdition()
                        ? R.string.v2_new_notification_savings_turned_on_text_abb
                        : R.string.v2_notification_savings_turned_on_text_abb_2;
            case SavingsProgressOn:
                return R.string.v2_notification_mobile_savings_progress_on_2;
            case SavingsProgressOff:
                return R.string.v2_notification_mobile_savings_progress_off_2;
            case SavingsTurnedOn:
                return R.string.v2_notification_mobile_savings_turned_on_2;
            case SavingsTurnedOff:
                return R.string.v2_notification_mobile_savings_turned_off_2;
            case SavingsTurnedOnText:
                return R.string.v2_notification_mobile_savings_turned_on_text;

            case SavingsTurnedOffText:
                return R.string.v2_notification_mobile_savings_turned_on_text;
            // Not reached for the declared kinds, since each has its own case. A null kind throws
            // NullPointerException at the switch, and 0 is Android's null resource id.
            default:
                return 0;
        }
    }

    public int getPrivacyText(PrivacyAction action) {
        // The wording follows the timeline mode that UiUtils reports, so the same action can give
        // a Wi-Fi string or a mobile string.
        return getPrivacyLabel(action, UiUtils.getTimelineMode());
    }
    public void showSecureWifiCard(Context context, ImageView imageView,
                            TextView title, TextView message,
                            TextView action) {
        // Without UDS the views are left exactly as they were, so callers can't rely on this
        // method to reset or hide the card.
        if (isUdsEnabled()) {
            imageView.setImageResource(R.drawable.ic_mobile_savings_off_active);
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary_blue_dark));
            title.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_privacy_opt_in_card_title));
            message.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_tap_to_open_secure_wifi));
            action.setText(R.string.v2_enable);
        }
    }

    public void showPrivacyOptInCard(Context context, ImageView imageView,
                            TextView title, TextView message,
                            TextView action) {
        // Follows the same pattern as showSecureWifiCard, with the mobile privacy icon and texts.
        if (isUdsEnabled()) {
            imageView.setImageResource(R.drawable.ic_privacy_off);
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary_blue_dark));
            title.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_mobile_privacy_opt_in_card_title));
            message.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_mobile_privacy_opt_in_card_message));
            action.setText(R.string.v2_enable);
        }
    }

    public CharSequence getMobileSavingsText(Context context) {
        // Editions other than plain SAMSUNG_OEM get null, so callers must handle a missing label.
        if (isSamsungOem()) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            String label = context.getString(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_turn_on_mobile_savings));
            str.append(label);
            // An icon span covers the first %1$s placeholder instead of formatting text into it.
            // For example, "Tap %1$s to save" gives pos 4 and a span over 4..8, the placeholder's
            // four characters. If there is no placeholder, the plain label is returned.
            int pos = label.indexOf("%1$s");
            if (pos >= 0) {
                Drawable d = DrawableHelper.getTintedDrawable(context,
                        R.drawable.ic_mobile_savings_on_active,
                        R.dimen.toolbar_icon,
                        R.color.toolbar_icon_color);
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the placeholder out of
                // the span.
                final int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                TextUtil.TintedImageSpan span = new TextUtil.TintedImageSpan(context, d, 0);
                str.setSpan(span, pos, pos+4, flag);
            }

            return str;
        }

        return null;
    }

    public void enableMobileSavings(Context context) {
        // Only plain SAMSUNG_OEM does anything here; other editions return with no effect.
        if (isSamsungOem()) {
            // Tries the VPN first. When UiUtils.isNetworkActive reports false, it starts the VPN,
            // clears the disconnected-by-user flag and checks again, and returns if the check now
            // passes.
            if (!UiUtils.isNetworkActive(context, true)) {
                VpnStateManager.startVpn();
                SettingsFacade.setDisconnectedByUser(context, false);
                if (UiUtils.isNetworkActive(context, true)) {
                    return; // we're done
                }
            }

            // Reached when the first check passed, or still failed after starting the VPN. If the
            // check passes or UDS is active, the UDS settings open; otherwise UDS is started.
            if (UiUtils.isNetworkActive(context, true)
                    || UDSUtils.isUdsActive(context)) {
                UDSUtils.openUdsSettings(context);
            } else {
                UDSUtils.startUds(context);
            }
        }
    }

    private int getPrivacyLabel(PrivacyAction action, DataMode mode) {
        // PrivacyReport uses one string for both modes.
        switch (action) {
            case PrivacyOn:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_on
                        : PromoStringKey.v2_privacy_on);
            case PrivacyOff:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_off
                        : PromoStringKey.v2_privacy_off);
            case PrivacyReport:
                return ResourceMapper.getSettingsStringId(PromoStringKey.v2_privacy_report);
        }

        // The compiler requires this return, because a switch over an enum with no default case
        // doesn't count as exhaustive. It is reached only by an action that has no case.
        return 0;
    }

    public void stopUds(Context context) {
        // Does nothing outside plain SAMSUNG_OEM, like the other UDS calls.
        if (isUdsAvailable()) {
            UDSUtils.stopUds(context);
        }
    }
}
