package com.opera.max;

import com.opera.max.util.TurboClient;
import com.opera.max.web.ForceUpdateManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application of every test (robolectric.properties): Robolectric keeps one class loader for
 * all tests, so the app's singletons would outlive the application they were made for. Each test
 * starts like a fresh process: the singletons are dropped, then the app starts as it does.
 */
public class TestBoostApplication extends BoostApplication {
    private static final String[] SINGLETONS = {
            "com.opera.max.web.ConnectivityMonitor", "com.opera.max.web.AppManager",
            "com.opera.max.web.VpnStateManager", "com.opera.max.web.WebUsageManager",
            "com.opera.max.web.WebConnectionManager", "com.opera.max.web.VpnStateController",
            "com.opera.max.web.BoostManager", "com.opera.max.web.TimeManager",
            "com.opera.max.web.NotificationScheduler", "com.opera.max.util.ClientConfiguration",
            "com.opera.max.webapps.WebAppManager", "com.opera.max.web.CountryManager",
            "com.opera.max.web.OverlayAppTracker", "com.opera.max.web.WifiProtectionManager",
            "app.seldevo.PaymentsManager", "com.opera.max.fcm.impl.FcmTopicManager",
            "com.opera.max.ui.dashboard.AppSettings", "com.opera.max.util.SimCardTracker",
            "com.opera.max.webapps.WebAppBadges", "com.opera.max.web.BackgroundUsageMonitor",
            "com.opera.max.web.DataUsageAlerter",
            "com.opera.max.web.IPv6Manager", "com.opera.max.web.AppBlocker",
            "app.ui.listeners.SavingsRateCache",
            "com.opera.max.boost.BoostTimerManager", "com.opera.max.web.PlanManager",
            "com.opera.max.web.AlertManager", "com.opera.max.web.AsyncWebManager", "com.opera.max.web.AuthTypes",
            "com.opera.max.ui.dashboard.SavingsMasterNotification", "com.opera.max.web.TetheringManager",
            "com.opera.max.web.WebPolicyMonitor", "com.opera.max.web.NotificationHelper",
            "app.seldevo.VpnManager", "com.opera.max.util.ServerConnection$Connection", "app.dns.DnsManager",
            "rules.RulesManager", "com.opera.max.web.FirstConnectionManager", "com.opera.max.web.TaskState",
            "com.opera.max.web.GeoIpManager", "com.opera.max.ads.AdConsentManager", "com.opera.max.util.NetworkMonitor",
            "com.opera.max.ui.dashboard.PromoStateStore", "com.opera.max.web.Autopilot", "com.opera.max.web.ConnectionTasks",
            "com.opera.max.web.WebWhitelistManager", "com.opera.max.web.VpnMonitor",
    };

    /** The first start in the class loader finds no singletons, and their classes need an app to load. */
    private static boolean startedBefore;

    @Override
    public void onCreate() {
        for (String name : startedBefore ? SINGLETONS : new String[0]) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (startedBefore) {
            // Process-wide too: the device token that requests carry, a forced update, the
            // notification channels made (the new app's notification manager has none), and the
            // first run that the first-run screen saw completed.
            TurboClient.setDeviceToken(null);
            try {
                Field required = ForceUpdateManager.class.getDeclaredField("forceUpdateRequired");
                required.setAccessible(true);
                required.setBoolean(null, false);
                Field channels = com.opera.max.web.BoostNotificationManager.class.getDeclaredField("createdChannels");
                channels.setAccessible(true);
                ((java.util.Set<?>) channels.get(null)).clear();
                Field firstRun = com.opera.max.ui.v2.FirstRunScreen.class.getDeclaredField("firstRunCompleted");
                firstRun.setAccessible(true);
                firstRun.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        startedBefore = true;
        super.onCreate();
    }
}
