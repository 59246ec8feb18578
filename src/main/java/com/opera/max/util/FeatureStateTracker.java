/*
 * Keeps one snapshot of which app features are on and tells registered FeatureListeners when it
 * changes. register attaches a listener to the VPN, timer, web connection, app blocking, settings,
 * plan and usage access sources, then reads every feature once. Each source event leads to
 * updateFeatures with the feature types that source affects. When any value differs from the
 * stored one, recomputeState rebuilds the state string and bit mask and fires every queued
 * FeatureUpdateTask. Until register runs, every feature reads as off.
 */
package com.opera.max.util;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.web.AppManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;


public class FeatureStateTracker {
    public static interface FeatureListener {
        public void onStateChanged();
    }

    /**
     * The letters are the codes in the state string, in declaration order. The bit masks come from
     * ordinal(), so reordering or inserting types changes both string positions and bits.
     */
    public static enum FeatureType {
        VPN('v'),
        MOBILE_SAVINGS('s'),
        WIFI_SAVINGS('t'),
        MOBILE_PRIVACY('p'),
        WIFI_PRIVACY('r'),
        MOBILE_BLOCKING('b'),
        WIFI_BLOCKING('c'),
        BG_BLOCKING('g'),
        FREEMIUM_MODE('w'),
        USAGE_ACCESS('u'),
        PREMIUM_MODE('a'),
        PREMIUM_PLUS_MODE('e');

        private final char code;

        FeatureType(char code) {
            this.code = code;
        }

        /**
         * Upper case means on, lower case off; e.g. MOBILE_SAVINGS encodes as 'S' or 's'.
         */
        public char encode(boolean value) {
            return value ? Character.toUpperCase(code) : Character.toLowerCase(code);
        }

        /**
         * One bit per ordinal: VPN is 1 and USAGE_ACCESS (ordinal 9) is 512. A long shift wraps
         * after 63, so masks stay distinct only up to 64 types.
         */
        public long bitMask() {
            return 1L << ordinal();
        }
    }

    private static FeatureStateTracker instance;

    /**
     * recomputeState fires every task queued here after each change.
     */
    private final TimerRegistry taskQueue = new TimerRegistry();
    /**
     * Indexed by ordinal. featureString and featureBits are both rebuilt from this array.
     */
    private final boolean[] featureStates = new boolean[FeatureType.values().length];
    /**
     * Volatile, so a reader on another thread sees the value most recently written.
     */
    private volatile String featureString;
    private volatile long featureBits;

    private final VpnStateController.StateListener vpnListener = new OwnerStateListener(this);
    /**
     * Only the two savings keys trigger a recheck; changes to any other setting are ignored.
     */
    private final AppSettings.SettingsListenerAdapter savingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean newValue) {
            if (AppSettings.SettingKey.MOBILE_SAVINGS.equals(key)) {
                updateFeatures(FeatureType.MOBILE_SAVINGS);
            } else if (AppSettings.SettingKey.WIFI_SAVINGS.equals(key)) {
                updateFeatures(FeatureType.WIFI_SAVINGS);
            }
        }
    };

    private final BaseTimer.TimerListener boostListener = new OwnerBoostListener(this);
    private final WebConnectionManager.StateAdapter settingsListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onMobileChanged(boolean enabled) {
            updateFeatures(FeatureType.MOBILE_PRIVACY);
        }

        @Override
        public void onWifiChanged(boolean enabled) {
            updateFeatures(FeatureType.WIFI_PRIVACY);
        }
    };
    private final com.opera.max.web.AppWebRestrictions.ChangeListener privacyListener = new OwnerTaskListener(this);
    private final PlanManager.PlanListener premiumListener = new OwnerRefreshListener(this);
    private final UsageAccessHelper.UsageAccessListener usageListener = new OwnerUpdateListener(this);

    private FeatureStateTracker() {
        // Every entry in featureStates starts false, so this builds the all-off snapshot
        // "vstprbcgwuae", with bits 0, before any source is read.
        recomputeState();
    }

    public static synchronized FeatureStateTracker getInstance() {
        // Synchronized so that concurrent first callers share one tracker.
        return instance==null ? instance = new FeatureStateTracker() : instance;
    }

    public String getStateString() {
        return featureString;
    }

    long getStateBits() {
        return featureBits;
    }

    private static boolean isFeatureActive(Context context, FeatureType type) {
        switch (type) {
            case VPN:
                // The VPN counts as on while the controller reports no disconnect reason.
                return !VpnStateController.getInstance(context).hasDisconnectReason();
            case MOBILE_SAVINGS:
                return SettingsFacade.isMobileSavingsOn();
            case WIFI_SAVINGS:
                return SettingsFacade.isWifiSavingsOn();
            case MOBILE_PRIVACY:
                // Privacy on a network needs that network enabled in WebConnectionManager and the
                // boost timer's level active; either one alone is not enough.
                return WebConnectionManager.ensureInstance(context)
                        .isNetworkEnabled(WebConnectionManager.NetworkType.Mobile) &&
                        BoostTimerManager.getInstance().getTimer().isLevelActive();
            case WIFI_PRIVACY:
                return WebConnectionManager.ensureInstance(context)
                        .isNetworkEnabled(WebConnectionManager.NetworkType.Wifi) &&
                        BoostTimerManager.getInstance().getTimer().isLevelActive();
            case MOBILE_BLOCKING:
                // Passing true checks mobile and false checks Wi-Fi, matching the MOBILE_BLOCKING
                // and WIFI_BLOCKING cases.
                return AppManager.getInstance(context).isBlockingEnabled(true);
            case WIFI_BLOCKING:
                return AppManager.getInstance(context).isBlockingEnabled(false);
            case BG_BLOCKING:
                // On if background blocking is enabled for either argument.
                return  AppManager.getInstance(context).isBackgroundBlockingEnabled(true) ||
                        AppManager.getInstance(context).isBackgroundBlockingEnabled(false);
            case FREEMIUM_MODE:
                return PlanManager.getInstance().isFreemium();
            case PREMIUM_MODE:
                return PlanManager.getInstance().isPremium();
            case PREMIUM_PLUS_MODE:
                return PlanManager.getInstance().isPremiumPlus();
            case USAGE_ACCESS:
                return UsageAccessHelper.getInstance().isAccessGranted();
            // Not reached for the declared types, since each has its own case.
            default:
                return false;
        }
    }

    private void recomputeState() {
        // Example: with only VPN and USAGE_ACCESS on, the string is "VstprbcgwUae" and the bits
        // are 1 | 512 = 513.
        StringBuilder sb = new StringBuilder();
        long bits = 0;
        for (FeatureType type : FeatureType.values()) {
            sb.append(type.encode(featureStates[type.ordinal()]));
            if (featureStates[type.ordinal()]) {
                bits |= type.bitMask();
            }
        }

        featureBits = bits;
        featureString = sb.toString();

        // Listeners are fired only after both snapshot fields hold the new values.
        taskQueue.fireAll();
    }

    private void updateFeatures(FeatureType...updates) {
        // A call with no arguments, or with a null array, rechecks every feature, as register
        // does.
        if (updates==null || updates.length==0) {
            updates = FeatureType.values();
        }

        final int length = updates.length;
        boolean dirty = false;
        for (int i = 0; i < length; i++) {
            FeatureType update = updates[i];
            // Always reads with the application context, whatever context register was given.
            final boolean active = isFeatureActive(BoostApplication.getAppContext(), update);
            if (featureStates[update.ordinal()] != active) {
                featureStates[update.ordinal()] = active;
                dirty = true;
            }
        }

        // Listeners hear nothing when the rechecked features kept their values, so repeated events
        // with no real change cause no notifications.
        if (dirty) {
            recomputeState();
        }
    }

    public void addChangeListener(FeatureListener listener) {
        // Adding a listener does not fire it; read getStateString for the current value.
        taskQueue.add(new FeatureUpdateTask(listener));
    }

    public void removeChangeListener(FeatureListener listener) {
        taskQueue.removeByOwner(listener);
    }

    public void register(Context context) {
        VpnStateController.getInstance(context).addListener(vpnListener);
        BoostTimerManager.getInstance().getTimer().addListener(boostListener);
        WebConnectionManager.ensureInstance(context).addListener(settingsListener);
        AppManager.getInstance(context).addListener(privacyListener);
        SettingsFacade.getSettings().addListener(savingsListener);
        PlanManager.getInstance().addPlanListener(premiumListener);
        UsageAccessHelper.getInstance().addListener(usageListener);

        // Listeners are attached before this full read, so a change after the read still reaches
        // the tracker.
        updateFeatures();
    }

    public void unregister(Context context) {
        // Removes the same listener objects that register added. The snapshot keeps its last
        // values and is not reset.
        UsageAccessHelper.getInstance().removeListener(usageListener);
        VpnStateController.getInstance(context).removeListener(vpnListener);
        BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
        WebConnectionManager.ensureInstance(context).removeListener(settingsListener);
        AppManager.getInstance(context).removeListener(privacyListener);
        SettingsFacade.getSettings().removeListener(savingsListener);
        PlanManager.getInstance().removePlanListener(premiumListener);
    }

    // The Owner* listeners forward a source's event to the tracker, which rechecks only the
    // features that source affects.
    static void onUsageAccessChanged(FeatureStateTracker tracker) {
        tracker.updateUsageAccess();
    }

    static void onPremiumChanged(FeatureStateTracker tracker) {
        tracker.updatePremium();
    }

    static void onBlockingChanged(FeatureStateTracker tracker) {
        tracker.updateBlocking();
    }

    static void onPrivacyChanged(FeatureStateTracker tracker, BaseTimer timer) {
        tracker.updatePrivacy(timer);
    }

    static void onVpnChanged(FeatureStateTracker tracker) {
        tracker.updateVpn();
    }

    private void updateUsageAccess() {
        updateFeatures(FeatureType.USAGE_ACCESS);
    }


    private void updatePremium() {
        updateFeatures(FeatureType.FREEMIUM_MODE,
                FeatureType.PREMIUM_MODE, FeatureType.PREMIUM_PLUS_MODE);
    }


    private void updateBlocking() {
        updateFeatures(FeatureType.BG_BLOCKING,
                FeatureType.WIFI_BLOCKING, FeatureType.MOBILE_BLOCKING);
    }


    private void updatePrivacy(BaseTimer source) {
        updateFeatures(FeatureType.MOBILE_PRIVACY, FeatureType.WIFI_PRIVACY);
    }


    private void updateVpn() {
        updateFeatures(FeatureType.VPN);
    }

    /**
     * Wraps a FeatureListener so the task queue can hold it; running the task calls
     * onStateChanged.
     */
    private static class FeatureUpdateTask extends ListenerTask<FeatureListener> {
        FeatureUpdateTask(FeatureListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onStateChanged();
        }
    }
}
