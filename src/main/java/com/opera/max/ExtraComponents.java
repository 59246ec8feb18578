/*
 * Holds a second fixed table of component names, built through ComponentFlagStore's helpers so
 * every entry gets the same package name as that class's own table.
 */
package com.opera.max;

import android.content.ComponentName;

abstract class ExtraComponents {
    /**
     * Initialized when this class is first used, separately from ComponentFlagStore.components.
     * String entries must use the runtime binary name, with '$' for nested classes, to match the
     * class-literal entries.
     */
    static final ComponentName[] components = {
            toComponent(com.opera.max.ui.lockscreen.LockscreenActivity.class),
            toGlobalComponent("com.opera.max.ui.lockscreen.LockscreenActivityOreo80"),
            toComponent(com.opera.max.ui.lockscreen.LockscreenActivityDebug.class),
            toGlobalComponent("com.opera.max.ui.lockscreen.EnableNotificationsOverlayActivity"),

            toGlobalComponent("com.opera.max.ui.grace.intro.IntroductionActivity"),
            toGlobalComponent("com.opera.max.ui.grace.intro.IntroductionActivityUltraLauncher"),
            toComponent(com.opera.max.ui.grace.intro.PrivacyIntroductionActivity.class),
            toComponent(com.opera.max.ui.v2.dialogs.StealthAppRiskDialog.class),

            toComponent(com.opera.max.ui.dashboard.PrivacyStatsActivity.class),
            toComponent(com.opera.max.ui.dashboard.PremiumActivity.class),
            toComponent(com.opera.max.ui.dashboard.PremiumPromoActivity.class),

            toComponent(com.opera.max.web.WifiProtectionManager.NotificationReceiver.class),
            toComponent(com.opera.max.ui.dashboard.WifiConnectedDevicesActivity.class),
            toComponent(com.opera.max.ui.dashboard.WifiNetworksActivity.class),
            toComponent(com.opera.max.ui.dashboard.WifiScanReportActivity.class),
            toComponent(com.opera.max.ui.dashboard.WifiAlertsActivity.class),

            toComponent(com.opera.max.ui.grace.ChargeScreenSettingsActivity.class),

            toComponent(com.opera.max.ads.RVAdActivity.class),

            toGlobalComponent("com.opera.max.samsungaccount.SaLoginBrowserActivity"),
            toComponent(com.opera.max.samsungaccount.SaUserProfileBrowserActivity.class),
            toComponent(com.opera.max.ui.grace.intro.MigrateFromDeluxePlusIntroductionActivity.class),

            toGlobalComponent("com.google.android.gms.metadata.ModuleDependencies"),

            toGlobalComponent("com.opera.max.webapps.WebAppBadges$BadgeReceiver"),
    };

    /**
     * Delegates so the package name is defined in one place. Calling it initializes
     * ComponentFlagStore first if that has not already happened.
     */
    private static ComponentName toComponent(Class clz) {
        return ComponentFlagStore.toComponent(clz);
    }

    /**
     * Same delegation for string names. No existence check is made here either.
     */
    private static ComponentName toGlobalComponent(String clz) {
        return ComponentFlagStore.toGlobalComponent(clz);
    }
}
