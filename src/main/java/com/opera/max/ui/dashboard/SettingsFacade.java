/*
 * Static helpers over the AppSettings instance, reached either through BoostApplication's app
 * context (getSettings and the Global helpers) or through a context the caller passes. Boolean
 * keys go through getSetting and setSetting, a few typed fields through getValue and setValue, and
 * the notification state through an integer quality. setEnabled and setVpnEnabled also push the
 * new value to analytics, reporting, notification or push services, but only when setValue returns
 * true. The two level helpers map compression levels to the indices 0 to 3 and back.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.VpnStateManager;

import compression.CompressionSettings;
import analytics.Analytics;
import push.PushMessaging;
import reporting.ReportingFactory;
import app.ui.NotificationHelper2;

public abstract class SettingsFacade {

    public static void setMobileSavings(boolean enabled) {
        setSettingGlobal(AppSettings.SettingKey.MOBILE_SAVINGS, enabled);
    }

    /**
     * Writes sendDiagnosticData, the field that isMainSwitchOn reads. Only when setValue returns
     * true does it clear diagnosticUseOldAnalyticsConfig, refresh Analytics if it is active, pass
     * the switch to the reporting factory if available, and update NotificationHelper2; otherwise
     * nothing else happens.
     */
    public static void setEnabled(final boolean isMainSwitchOn) {
        AppSettings settings = getSettings();
        if (settings.sendDiagnosticData.setValue(isMainSwitchOn)) {
            settings.diagnosticUseOldAnalyticsConfig.setValue(false);
            if (Analytics.isActive()) {
                Analytics.refresh();
            }
            ReportingFactory factory = BoostApplication.getFactory();
            if (factory.isAvailable()) {
                factory.setEnabled(isMainSwitchOn);
            }
            NotificationHelper2.setDiagnosticsEnabled(
                    BoostApplication.getAppContext(),
                    isMainSwitchOn);
        }
    }

    /**
     * True only when the stored setting and NotificationHelper's refreshEnabled are both true;
     * refreshEnabled is not called when the setting is false.
     */
    public static boolean isBackgroundAlertsOn(final Context appContext) {
        return getSetting(appContext,
                AppSettings.SettingKey.BACKGROUND_USAGE_ALERTS)
                && NotificationHelper.getInstance().refreshEnabled();
    }

    /**
     * Uses the caller's context, whereas getSettingGlobal reads the same store through the app
     * context.
     */
    private static boolean getSetting(final Context appContext, AppSettings.SettingKey key) {
        return AppSettings.getInstance(appContext).getSetting(key);
    }

    public static void setWifiSavings(boolean enabled) {
        setSettingGlobal(AppSettings.SettingKey.WIFI_SAVINGS, enabled);
    }

    private static boolean getSettingGlobal(AppSettings.SettingKey key) {
        return getSettings().getSetting(key);
    }

    /**
     * Always returns false, as does isUnsupported.
     */
    public static boolean isUnavailable() {
        return false;
    }

    public static boolean isMobileSavingsOn() {
        return getSettingGlobal(AppSettings.SettingKey.MOBILE_SAVINGS);
    }

    public static boolean isDataSaverOn() {
        return getSettings().dataSaverEnabled.getValue();
    }

    public static boolean isVpnDirectOnMobile(final Context context) {
        return getSetting(context, AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE);
    }

    public static boolean isMainSwitchOn() {
        return getSettings().sendDiagnosticData.getValue();
    }

    /**
     * Maps 0, 1, 2 and 3 to Off, Low, Medium and High. Any other index, such as -1 or 7, falls to
     * the default, which shares High with case 3.
     */
    public static CompressionSettings.Level levelFromIndex(int level) {
        switch (level) {
            default:
            case 3:
                return CompressionSettings.Level.High;
            case 2:
                return CompressionSettings.Level.Medium;
            case 1:
                return CompressionSettings.Level.Low;
            case 0:
                return CompressionSettings.Level.Off;
        }
    }

    public static boolean isDisconnectedByUser(final Context appContext) {
        return getSetting(appContext, AppSettings.SettingKey.DISCONNECTED_BY_USER);
    }

    /**
     * The notices that system events raise (tethering, third-party VPN, restricted background
     * data) stay quiet until the first run has been completed.
     */
    public static boolean shouldSuppressDialogs(final Context context) {
        return !isFirstRunExperienceShown(context);
    }

    /**
     * Reads the same key as isFirstRunExperienceShown, through the app context instead of a
     * context from the caller.
     */
    public static boolean isFirstRunShown() {
        return getSettingGlobal(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    /**
     * Writes fcmEnabled, the field that isVpnEnabled reads; PushMessaging is updated only when
     * setValue returns true and push is supported.
     */
    public static void setVpnEnabled(final boolean isEnabled) {
        AppSettings settings = getSettings();
        if (settings.fcmEnabled.setValue(isEnabled)) {
            if (PushMessaging.isSupported()) {
                PushMessaging.setEnabled(isEnabled);
            }
        }
    }

    public static void setDisconnectedByUser(final Context appContext,
                                             final boolean isDisconnected) {
        setSetting(appContext,
                AppSettings.SettingKey.DISCONNECTED_BY_USER,
                isDisconnected);
    }

    /**
     * Turns the VPN off. byUser records that the user asked for it, which the VPN state controller
     * reads as a reason to stay disconnected.
     */
    public static void stopVpn(final Context context, boolean byUser) {
        // The disconnected flag is stored before the pending request is cancelled. With byUser
        // false, only the cancel happens and the flag keeps its value.
        if (byUser) {
            setDisconnectedByUser(context, true);
        }
        VpnStateManager.cancelPendingRequest();
    }

    public static boolean isVpnDirectOnWifi(final Context context) {
        return getSetting(context, AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI);
    }

    public static boolean isWifiSavingsOn() {
        return getSettingGlobal(AppSettings.SettingKey.WIFI_SAVINGS);
    }

    public static void setBackgroundUsageAlerts(final Context appContext, boolean isEnabled) {
        setSetting(appContext, AppSettings.SettingKey.BACKGROUND_USAGE_ALERTS, isEnabled);
    }

    public static boolean isVpnEnabled() {
        return getSettings().fcmEnabled.getValue();
    }

    /**
     * Runs only while AUTO_START is false: it sets AUTO_START to true, then passes baseStarted to
     * setEnabled and elapsedRealtime to setVpnEnabled. Once AUTO_START is true, later calls ignore
     * both arguments.
     */
    public static void enableAutoStart(final Context appContext,
                                       final boolean baseStarted,
                                       final boolean elapsedRealtime) {
        if (!isAutoStartEnabled(appContext)) {
            setSetting(appContext, AppSettings.SettingKey.AUTO_START, true);
            setEnabled(baseStarted);
            setVpnEnabled(elapsedRealtime);
        }
    }

    public static boolean isAutoStartEnabled(final Context appContext) {
        return getSetting(appContext, AppSettings.SettingKey.AUTO_START);
    }

    private static void setSetting(final Context appContext,
                                   AppSettings.SettingKey settingKey,
                                   boolean value) {
        AppSettings.getInstance(appContext).setSetting(settingKey, value);
    }

    private static void setSettingGlobal(AppSettings.SettingKey settingKey, boolean value) {
        getSettings().setSetting(settingKey, value);
    }

    public static AppSettings getSettings() {
        return AppSettings.getInstance(BoostApplication.getAppContext());
    }

    /**
     * Stored as the int from toInt, which getNotificationState turns back with fromValue.
     */
    public static void setNotificationState(AppSettings.NotificationState state) {
        getSettings().setQuality(AppSettings.QualityKey.MASTER_NOTIFICATION_STATE, state.toInt());
    }

    public static boolean isUnsupported() {
        return false;
    }

    /**
     * Inverse of levelFromIndex for the four levels. A null level makes the enum switch throw
     * NullPointerException.
     */
    public static int indexOfLevel(CompressionSettings.Level level) {
        switch (level) {
            default:
            case High:
                return 3;
            case Medium:
                return 2;
            case Low:
                return 1;
            case Off:
                return 0;
        }
    }

    public static boolean isFirstRunExperienceShown(final Context context) {
        return getSetting(context, AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    /**
     * Reports Disabled whenever NotificationHelper's refreshEnabled is false, whatever is stored;
     * otherwise it decodes the stored quality.
     */
    public static AppSettings.NotificationState getNotificationState() {
        return NotificationHelper.getInstance().refreshEnabled()
                ? AppSettings.NotificationState.fromValue(getSettings().getQuality(
                AppSettings.QualityKey.MASTER_NOTIFICATION_STATE))
                : AppSettings.NotificationState.Disabled;
    }

}
