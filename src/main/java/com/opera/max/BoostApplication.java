/*
 * Starts the process. onCreate stores the instance for the static getters, tries to load the VPN's
 * native library, creates the reporting factory, then starts the managers in a fixed order. Only
 * after all that does it set the initialized flag. The static getters read this shared state, so
 * isReady is true only once setup has finished and the library has loaded, and getAppContext and
 * getFactory need onCreate to have run first.
 */
package com.opera.max;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ads.AdTypes;
import com.opera.max.ads.google.AdMobProviderFactory;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.fcm.impl.FcmIntegrationProvider;
import com.opera.max.fcm.impl.FcmTopicManager;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.web.AppManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.CountryManager;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.NotificationScheduler;
import com.opera.max.web.OverlayAppTracker;
import com.opera.max.web.PlanManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WifiProtectionManager;
import com.opera.max.webapps.WebAppManager;

import app.dns.DnsManager;
import app.seldevo.PaymentsManager;
import app.token.TokenDeleter;
import app.ui.listeners.SavingsRateCache;
import push.PushMessaging;
import reporting.ReportingFactory;

/**
 * The application: the first class that Android starts. Holds the process-wide context and sets up
 * what the managers need before any screen, service or receiver runs.
 */
public class BoostApplication extends Application {
    /**
     * Set at the start of onCreate. getAppContext and getFactory dereference it, so they throw if
     * called before then, while getInstance returns null.
     */
    private static BoostApplication instance;
    private static boolean nativeLoaded;
    /**
     * Becomes true only after startManagers returns. If a manager throws during setup, it stays
     * false, and isReady and canShowCards both report false.
     */
    private static boolean initialized;
    private ReportingFactory factory;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static BoostApplication getInstance() {
        return instance;
    }

    /** Whether the VPN's native library was found and loaded. */
    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /** Whether onCreate has finished setting up the managers. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Whether the VPN can run: set up, with its native library. */
    public static boolean isReady() {
        return initialized && nativeLoaded;
    }

    public static boolean canShowCards() {
        return initialized;
    }

    public static ReportingFactory getFactory() {
        return instance.factory;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // A missing or incompatible library raises UnsatisfiedLinkError, which is caught so
            // the app still starts. BoostUIService.canBoostRun then returns false, so the VPN is
            // not started.
            System.loadLibrary("vpn");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
        }
        // Created before startManagers, so a getFactory call made while the managers start already
        // finds it.
        factory = new ReportingFactory(this);
        startManagers();
        initialized = true;
    }

    /** Creates and starts the managers that nothing else starts, in the order they depend on. */
    private void startManagers() {
        ConnectivityMonitor.getInstance(this);
        AppManager.init(this);
        VpnStateManager.initialize();
        WebUsageManager.init(this);
        WebConnectionManager.init(this);
        WebConnectionManager.getInstance().start();
        VpnStateController.getInstance(this).register();
        BoostManager.getInstance(this);
        TimeManager.getInstance(this);
        NotificationScheduler.getInstance().enable();
        ClientConfiguration.getInstance().start();
        FirstConnectionManager.ensureInstance();
        BoostTimerManager timers = BoostTimerManager.getInstance();
        timers.startTimer();
        // The method reference registers timers as a plan listener, so each plan change calls
        // updateTimerState on the same timer manager whose timer was just started.
        PlanManager.getInstance().addPlanListener(timers::updateTimerState);
        WebAppManager.getInstance().start();
        CountryManager.getInstance().start();
        DnsManager.getInstance().start();
        new ForceUpdateManager(this);
        OverlayAppTracker.getInstance(this).onStart();
        WifiProtectionManager.getInstance().start();
        BackgroundUsageMonitor.getInstance(this).start();
        SavingsRateCache.getInstance().start();
        PaymentsManager.getInstance().start();
        AdTypes.getManager().addFactory(new AdMobProviderFactory());
        // The VPN setting is read once here. FCM topics follow it only when push messaging is
        // supported, while the FCM token is marked in use to match it in either case.
        boolean vpnEnabled = SettingsFacade.isVpnEnabled();
        if (PushMessaging.isSupported()) {
            FcmTopicManager topics = FcmTopicManager.getInstance();
            topics.setTopicsEnabled(vpnEnabled);
            topics.start();
        }
        new TokenDeleter(TokenDeleter.TokenOwner.FCM, new FcmIntegrationProvider()).setTokenInUse(vpnEnabled);
    }

    /** Starts the activity at once, without the delay that ad intents get on a locked screen. */
    public void startActivityDirect(Intent intent) {
        // Calls the inherited startActivity through super, so any override of startActivity in a
        // subclass is skipped.
        super.startActivity(intent);
    }
}
