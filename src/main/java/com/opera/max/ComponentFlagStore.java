/*
 * Keeps boolean flags as the presence of empty marker files in the app's private files directory,
 * and holds a fixed table of component names that all share one package name. Each FlagFile
 * constant carries a file name, and its isSet and set methods route to the static helpers below,
 * which resolve that name against Context.getFilesDir(). A flag reads as set only when a regular
 * file exists at that path, so set(true) creates an empty file and set(false) deletes it. Every
 * file-system error is swallowed, so reads fall back to false and writes can leave the previous
 * state unchanged without telling the caller.
 */
package com.opera.max;

import android.content.ComponentName;
import android.content.Context;

import com.opera.max.util.IoUtils;


import java.io.File;

abstract class ComponentFlagStore {
    /**
     * Each constant is one independent flag. Adding a constant only needs a file name that no
     * other constant uses, because two constants sharing a name would read and write the same
     * file.
     */
    enum FlagFile {
        // The string is the name of the flag file in the app's files directory
        SunsetActive("max_ss"),
        ComponentError("max_ce")
        ;

        /**
         * Path relative to the files directory, joined in getFlagFile. Renaming it makes an
         * existing flag read as unset, because the old file is no longer looked up.
         */
        final String fileName;

        FlagFile(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Reports whether the flag's marker file currently exists as a regular file. It returns
         * false, never throws, if the check fails.
         */
        boolean isSet(Context context) {
            return isFlagSet(context, this);
        }

        /**
         * Passing true creates the marker file and passing false removes it. Both calls are
         * idempotent, so repeating either one leaves the same state.
         */
        void set(Context context, boolean status) {
            setFlagFile(context, this, status);
        }
    }

    /**
     * Built once when the class is initialized, by calling the static helpers below from the field
     * initializer. Every entry gets the same fixed package name. Class-literal entries and string
     * entries end up in the same form, because getName() returns the binary name with '$' for
     * nested classes, for example "WebViewActivity$WebAppActivity0". The array is exposed as a
     * mutable static field, so any code in the package can change its slots.
     */
    static final ComponentName[] components = {
            toGlobalComponent("com.opera.max.ui.UltraLauncherActivityAlias"),

            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity0"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity1"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity2"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity3"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity4"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity5"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity6"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity7"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity8"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivity9"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppActivityMainProcess"),

            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity0"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity1"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity2"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity3"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity4"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity5"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity6"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity7"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity8"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivity9"),
            toGlobalComponent("com.opera.max.webview.WebViewActivity$WebAppExtActivityMainProcess"),

            toGlobalComponent("com.opera.max.webview.FeatureInfoActivity"),
            toGlobalComponent("com.opera.max.shared.activityTracker.ActivityTrackerService"),

            toGlobalComponent("com.opera.max.webapps.WebAppBadges$NotificationReceiver"),
            toComponent(com.opera.max.web.NotificationHelper.NotificationReceiver.class),

            toGlobalComponent("com.opera.max.webapps.WebAppGlobalIconActivity$WikipediaGlobalIconActivity"),
            toGlobalComponent("com.opera.max.webapps.WebAppGlobalIconActivity$TwitterGlobalIconActivity"),
            toGlobalComponent("com.opera.max.webapps.WebAppGlobalIconActivity$InstagramGlobalIconActivity"),
            toGlobalComponent("com.opera.max.webapps.WebAppGlobalIconActivity$FacebookGlobalIconActivity"),

            toGlobalComponent("com.opera.max.fcm.impl.FcmService"),

            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity0"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity1"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity2"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity3"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity4"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity5"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity6"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity7"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity8"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivity9"),
            toGlobalComponent("com.opera.max.ads.facebook.AffinityAudienceNetworkActivity$AffinityAudienceNetworkActivityMainProcess"),

            toGlobalComponent("com.opera.max.webapps.WebAppsContentSearchProvider"),
            toGlobalComponent("com.opera.max.webapps.WebAppsIndexingProvider"),

            toGlobalComponent("com.opera.max.global.sdk.quicksettings.QuickSettingsServiceNAllSavings"),
            toGlobalComponent("com.opera.max.global.sdk.quicksettings.QuickSettingsServiceNCovert"),
            toGlobalComponent("com.opera.max.global.sdk.quicksettings.QuickSettingsServiceNMobileSavings"),

            toGlobalComponent("com.opera.max.util.PreferencesProvider"),

            toComponent(com.opera.max.webapps.WebAppUtils.WebViewCommandReceiver.class),
            toComponent(com.opera.max.webapps.WebAppUtils.WebViewEventReceiver.class),
            toComponent(com.opera.max.webapps.WebAppUtils.ShortcutDialogActivity.class),
            toComponent(com.opera.max.webapps.WebAppUtils.UiLauncherActivity.class),
            toComponent(com.opera.max.webapps.WebAppUtils.WebAppExtLauncherActivity.class),

            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity0.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity1.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity2.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity3.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity4.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity5.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity6.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity7.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity8.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivity9.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppSplashActivity.UltraAppSplashActivityMainProcess.class),

            toComponent(com.opera.max.util.UDSUtils.RestartAlarmReceiver.class),
            toGlobalComponent("com.opera.max.web.ReferrerReceiver"),

            toComponent(com.opera.max.boost.NotificationReporter.NotificationReceiver.class),
            toGlobalComponent("com.opera.max.global.sdk.quicksettings.QuickSettingsManager$LocaleChangeReceiver"),
            toComponent(com.opera.max.web.BoostNotificationManager.LocaleChangeReceiver.class),
            toComponent(com.opera.max.web.LocaleUtils.LocaleChangeReceiver.class),
            toComponent(com.opera.max.web.TimeManager.DateTimeReceiver.class),

            toComponent(com.opera.max.ui.dashboard.AboutActivity.class),
            toComponent(com.opera.max.ui.dashboard.UltraAppOverlayActivity.class),
            toComponent(com.opera.max.ui.dashboard.UsageAccessOverlayActivity.class),

            toComponent(com.opera.max.ui.dashboard.ReportActivity.class),

            toComponent(com.opera.max.web.BackgroundUsageMonitor.NotificationReceiver.class),
            toComponent(com.opera.max.web.BackgroundUsageAlertActivity.class),

            toComponent(com.opera.max.ui.dashboard.AppsUsageActivity.class),

            toComponent(com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity.class),

            toComponent(com.opera.max.ui.dashboard.ThirdPartyActivity.class),

            toComponent(com.opera.max.ui.grace.SettingsActivity.class),

            toComponent(com.opera.max.ui.dashboard.OemVpnConnectActivity.class),

            toComponent(com.opera.max.ui.v2.dialogs.VpnProhibitedActivity.class),

            toComponent(com.opera.max.ui.dashboard.VpnNotSupportedActivity.class),

            toComponent(com.opera.max.ui.dashboard.SavingsOffActivity.class),

            toComponent(com.opera.max.ui.v2.dialogs.DialogVpnApproval.class),

            toComponent(com.opera.max.ui.dashboard.ForceUpdateActivity.class),

            toComponent(com.opera.max.web.VpnStateManager.StartVPNServiceActivity.class),

            toComponent(com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogRestartPhone.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogDisableTetheringProgress.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogDisableTethering.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogTetheringActivated.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogEnableBgData.class),
            toComponent(com.opera.max.ui.v2.dialogs.DialogBgDataRestricted.class),

            toComponent(com.opera.max.ui.dashboard.AppBlockedDialogActivity.class),

            toComponent(com.opera.max.ads.GoogleUMPConsentActivity.class),
            toComponent(com.opera.max.ads.EUConsentActivity.class),

            toComponent(com.opera.max.ui.dashboard.AppDetailsActivity.class),

            toComponent(com.opera.max.ui.dashboard.PermissionRationaleActivity.class),

            toComponent(com.opera.max.BoostUIService.StartAtBootReceiver.class),
            toGlobalComponent("com.opera.max.PreinstallDiscovery$DiscoveryService"),
            toGlobalComponent("com.opera.max.NotificationControlService"),
            toComponent(com.opera.max.BoostUIService.StopReceiver.class),

            toGlobalComponent("com.opera.max.vpn.NativeVPNRunnerService"),
            toComponent(com.opera.max.vpn.NativeVPNService.class),

            toComponent(com.opera.max.web.ConnectivityMonitor.ChangeReceiver.class),
            toGlobalComponent("com.opera.max.web.NLService"),
            toGlobalComponent("com.opera.max.vpn.VpnWatcher$WatcherService"),

            toGlobalComponent("com.opera.max.util.JobSchedulerUtils$UtilsJobService"),

            toComponent(BoostUIService.class),
    };

    /**
     * Uses Class.getName(), so a nested class yields "Outer$Inner" rather than the dotted
     * canonical name. The package part comes from the fixed string, not from the class's own Java
     * package.
     */
    static ComponentName toComponent(Class clz) {
        return new ComponentName("com.opera.max.global", clz.getName());
    }

    /**
     * The caller must pass the class name exactly as the runtime expects it, including '$' for
     * nested classes. Nothing here checks that such a class exists.
     */
    static ComponentName toGlobalComponent(String clz) {
        return new ComponentName("com.opera.max.global", clz);
    }

    /**
     * Only builds the path and does no I/O. The file need not exist.
     */
    private static File getFlagFile(Context context, FlagFile flagFile) {
        return new File(context.getFilesDir(), flagFile.fileName);
    }

    /**
     * Starts from false and flips to true only after both checks pass. A directory with the flag's
     * name, or a missing file, reads as unset, and so does any exception such as a
     * SecurityException.
     */
    private static boolean isFlagSet(Context context, FlagFile flagFile) {
        boolean result = false;
        try {
            File file = getFlagFile(context, flagFile);
            if (file.exists() && file.isFile()) {
                result = true;
            }
        } catch (Throwable e) {

        }
        return result;
    }

    /**
     * Accepts either kind of entry at the flag's path: a directory is deleted with its contents
     * and a plain file is deleted directly. A missing path is a no-op. The result of delete() is
     * ignored and exceptions are swallowed, so a failed removal leaves the flag reading as set.
     */
    private static void removeFlagFile(Context context, FlagFile flagFile) {
        try {
            File file = getFlagFile(context, flagFile);
            if (file.exists()) {
                if (file.isDirectory()) {
                    IoUtils.deleteRecursively(file);
                } else if (file.isFile()) {
                    file.delete();
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The directory is cleared first because createNewFile cannot put a file where a directory
     * already stands. Without that step the flag would stay unset forever, since isFlagSet rejects
     * directories.
     */
    private static void createFlagFile(Context context, FlagFile flagFile) {
        try {
            File file = getFlagFile(context, flagFile);
            if (file.exists() && file.isDirectory()) {
                IoUtils.deleteRecursively(file);
            }

            // Skips the call when a file already exists, so repeated sets keep the existing file.
            // A failure from createNewFile, such as an IOException from a missing files directory,
            // is swallowed by the catch below.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The only write entry point. Callers cannot tell whether the change actually reached the disk
     * and would need isSet to confirm it.
     */
    private static void setFlagFile(Context context, FlagFile flagFile, boolean status) {
        if (status) {
            createFlagFile(context, flagFile);
        } else {
            removeFlagFile(context, flagFile);
        }
    }
}
