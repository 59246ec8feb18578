/*
 * Connects one VPN session to the app's settings, DNS, plan, rule, connectivity and app-list
 * sources, using static methods and fields only. Each call picks a backend from isNewVpnMode():
 * when it returns true, a BoostServiceConnection engine; otherwise the VpnServiceHelper listener
 * and app-wide managers such as AppManager, AppSettings and ServerConnection. startSession builds
 * the backend, registers the listeners held in the static fields and pushes the starting state;
 * stopSession removes them and shuts the backend down. Change events reach the SessionCallback
 * from getSessionCallback, and a shared RoutingResult in policy is recomputed from the status
 * pair, VPN readiness and boost state, with a refresh requested whenever update reports a change.
 */
package app.boost.vpn;

import app.dns.AppEntry;
import app.dns.DnsManager;
import analytics.Analytics;
import app.seldevo.VpnManager;
import model.DeviceInfo;
import rules.ConfigLoader;
import rules.RulesManager;
import vpnservice.VpnServiceHelper;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Pair;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.DnsSettingsMonitor;
import com.opera.max.util.FeatureStateTracker;
import com.opera.max.util.Preconditions;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.DelayedHandler;
import com.opera.max.vpn.RoutingResult;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.vpn.UserDns;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppWebRestrictions;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.RoamingStateMonitor;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebAppSelection;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebWhitelistManager;
import com.opera.max.web.WhitelistNotifier;
import com.opera.max.webapps.WebAppManager;

import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import ipc.BoostServiceBase;
import ipc.RouteConfig;
import ipc.ScrollListener;
import ipc.StateListener;
import ipc.VpnStatus;

/**
 * Declared abstract, yet every member here is static, so all session state is class-wide and a
 * second startSession without a stopSession in between would find listeners already set.
 */
public abstract class TurboSessionManager extends BoostServiceBase
{
    /**
     * Registered with DelayedHandler in registerServiceHelperListener (old mode only) and removed
     * in unregisterAllListeners.
     */
    private static DelayedHandler.Listener vpnListener = null;
    /**
     * Set by startSession only when isNewVpnMode() is true; each new-mode dispatch checks both
     * engine and engine.getVpnCallback() for null before calling through.
     */
    private static BoostServiceConnection engine = null;
    /**
     * Only one of directModeListener and vpnDirectListener is set during a session: the first in
     * new mode, the second in old mode.
     */
    private static DirectModeSettings.DirectModeListener directModeListener = null;
    private static AppSettings.SettingsListenerAdapter vpnDirectListener = null;
    /**
     * Notified by UidPackageCache or AppManager and mapped to notifyNetworkChanged, which calls
     * onStopped on the callback.
     */
    private static ScrollListener networkListener = null;
    private static StateListener periodicListener = null;
    private static WebAppManager.SettingsListener webAppListener = null;
    private static PlanManager.PlanListener proxyListener = null;
    /**
     * Read by listener callbacks that may run while stopSession clears it, so they copy it to a
     * local first; the null check and the use then act on the same object.
     */
    private static volatile RoutingResult policy = null;
    /**
     * accountListener, geoListener and proxyListener are made together in registerPolicyListeners
     * and removed together in unregisterPolicy.
     */
    private static ConfigLoader.ConfigListener accountListener = null;
    private static DnsManager.DnsChangeListener geoListener = null;
    private static WebAppSelection.SelectionListener timeListener = null;
    private static ConnectivityMonitor.NetworkListener connectivityListener = null;
    private static BoostManager.Callback mobileListener = null;
    private static RoamingStateMonitor.RoamingListener vpnStateListener = null;
    private static ClientConfiguration.ConfigListener appListener = null;
    private static WebConnectionManager.StateListener boostListener = null;
    private static FeatureStateTracker.FeatureListener screenListener = null;
    private static AppWebRestrictions.ChangeListener statsListener = null;
    private static WebWhitelistManager.ChangeListener wifiListener = null;
    private static DnsSettingsMonitor.DnsListener dnsChangeListener = null;
    /**
     * The five listeners from connectivityListener to linkDnsListener, plus vpnListener, are set
     * only by registerServiceHelperListener and only in old mode.
     */
    private static SystemDnsMonitor.DnsChangeListener linkDnsListener = null;

    /**
     * Expects no screen listener yet; a leftover one from an earlier session is removed before the
     * new one is made. The object is always created, but it is attached to FeatureStateTracker
     * only in old mode, so unregisterScreenListener has to use the same mode test to detach it.
     */
    private static void registerScreenListener(final Context context) {
        Preconditions.check(screenListener == null);
        if (screenListener != null) {
            unregisterScreenListener(context);
        }

        screenListener = new FeatureStateTracker.FeatureListener() {
            @Override
            public void onStateChanged() {
                // A feature state change resends the hello properties to the old-mode listener; in
                // new mode onScreenChanged does nothing.
                onScreenChanged();
            }
        };

        if (!isNewVpnMode()) {
            FeatureStateTracker.getInstance().addChangeListener(screenListener);
        }
    }

    /**
     * In new mode the server is not asked and true is returned; otherwise the static connection
     * state from ServerConnection is returned.
     */
    public static boolean isServerConnected() {
        if (isNewVpnMode()) {
            Preconditions.check(false);
            return true;
        } else {
            ServerConnection.getInstance();
            return ServerConnection.Connection.isConnected();
        }
    }

    /**
     * Direct-mode changes come from DirectModeSettings in new mode and from AppSettings in old
     * mode; both end in notifyConnectionChanged, which calls onPaused on the callback. Only the
     * old-mode adapter also reacts to the debug header string and the six quality keys.
     */
    private static void registerDirectModeListeners(final Context context, final SessionCallback callback) {
        if (isNewVpnMode()) {
            Preconditions.check(directModeListener == null);
            if (directModeListener != null) {
                unregisterDirectModeListeners(context);
            }
            directModeListener = new DirectModeSettings.DirectModeListener() {
                @Override
                public void onDirectModeChanged(DirectModeSettings.DirectModeType type, boolean isOn) {
                    // Only the Wi-Fi and mobile direct-mode types pause the session; any other
                    // type is ignored.
                    if ((type == DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI) ||
                            (type == DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE)) {
                        notifyConnectionChanged();
                    }
                }
            };
            DirectModeSettings.getInstance(context).addListener(directModeListener);
        } else {
            Preconditions.check(vpnDirectListener == null);
            if (vpnDirectListener != null) {
                unregisterDirectModeListeners(context);
            }
            vpnDirectListener = new AppSettings.SettingsListenerAdapter() {
                @Override
                public void onSettingChanged(AppSettings.SettingKey key, boolean value) {
                    if ((key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE) ||
                            (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI)) {
                        notifyConnectionChanged();
                    }
                }

                @Override
                public void onStringChanged(String key) {
                    // When the debug extra headers setting changes, fresh HelloProperties are
                    // packed and sent to the callback captured at startSession, not to whatever
                    // getSessionCallback would return later.
                    if (SettingsFacade.getSettings().debugExtraHeaders.keyEquals(key)) {
                        TurboClient.HelloProperties properties = new TurboClient.HelloProperties();
                        callback.onExtrasReceived(properties.getPackedExtras());
                    }
                }

                @Override
                public void onQualityChanged(AppSettings.QualityKey key, int value) {
                    // Maps each quality key to a setter, with mobile true for the ON_MOBILE keys
                    // and false for the ON_WIFI keys; for example VIDEO_QUALITY_ON_WIFI with value
                    // 2 becomes setVideoQuality(2, false). Any other key is ignored.
                    switch (key) {
                        case IMAGE_QUALITY_ON_MOBILE:
                            setImageQuality(value, true);
                            break;
                        case VIDEO_QUALITY_ON_MOBILE:
                            setVideoQuality(value, true);
                            break;
                        case AUDIO_QUALITY_ON_MOBILE:
                            setAudioQuality(value, true);
                            break;
                        case IMAGE_QUALITY_ON_WIFI:
                            setImageQuality(value, false);
                            break;
                        case VIDEO_QUALITY_ON_WIFI:
                            setVideoQuality(value, false);
                            break;
                        case AUDIO_QUALITY_ON_WIFI:
                            setAudioQuality(value, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            AppSettings.getInstance(context).addListener(vpnDirectListener);
        }
    }

    /**
     * Always false in new mode. In old mode the VPN is ready only when the system DNS monitor is
     * enabled, a DNS server is selected, the plan is not basic, and, if boost is on, the DNS is
     * compatible with privacy mode. These are the same server, plan and boost conditions that
     * getStatusPair uses to pick its premium pair.
     */
    public static boolean isVpnReady() {
        if (isNewVpnMode()) {
            return false;
        }
        if (SystemDnsMonitor.getInstance().isDisabled() ||
                DnsManager.getInstance().getSelectedServer() == null ||
                PlanManager.getInstance().isBasic() ||
                (isBoostEnabled() && !DnsManager.isCompatibleWithPrivacyMode())) return false;
        return true;
    }

    /**
     * Unlike most registrations, this one has no precondition; an existing web-app listener is
     * removed and replaced.
     */
    private static void registerWebAppListener() {
        if (webAppListener != null) {
            unregisterWebAppListener();
        }

        webAppListener = new WebAppManager.SettingsListener() {
            @Override
            public void onSettingsChanged() {
                TurboSessionManager.notifyWebAppChanged();
            }
        };

        if (!isNewVpnMode()) {
            WebAppManager.getInstance().addListener(webAppListener);
        }
    }

    /**
     * New mode never allows data saving; old mode defers to AdTiming.
     */
    public static boolean isDataSavingAllowed() {
        if (isNewVpnMode()) {
            return false;
        }
        return AdTiming.isSavingAllowed();
    }

    /**
     * A whitelist change repushes the active flag and uids through pushNetworkState; in new mode
     * the listener is created but never attached.
     */
    private static void registerWifiListener(Context context) {
        Preconditions.check(wifiListener == null);
        if (wifiListener != null) {
            unregisterWifiListener(context);
        }
        wifiListener = new WebWhitelistManager.ChangeListener() {
            @Override
            public void onChanged() {
                pushNetworkState();
            }
        };
        if (!isNewVpnMode()) {
            WebWhitelistManager.getOrCreate(context).addListener(wifiListener);
        }
    }

    // True when the flag lies within the two lowest bits
    private static boolean isFlagSet(byte flag) {
        // The test passes only when no bit above the low two is set: 1 and 2 give true, while 4 (4
        // & 3 = 0) and 8 give false.
        return (flag & 0x03) == flag;
    }

    /**
     * First tells the callback its data changed, then recomputes policy from the current status
     * pair, readiness and boost state. A refresh with zero delay is requested only when update
     * reports a change.
     */
    private static void refreshStateNow(Context context) {
        SessionCallback callback = TurboSessionManager.getSessionCallback();
        if (callback != null) {
            callback.onDataChanged();
        }
        RoutingResult current = policy;
        if (current != null) {
            if (current.update(getStatusPair(context), isVpnReady(), isBoostEnabled())) {
                requestRefresh();
            }
        }
    }

    /**
     * Must detach from the same source that registerStateCallback used, so it repeats the same
     * mode test; the field is cleared either way so a later register starts clean.
     */
    public static void unregisterStateCallback() {
        Preconditions.check(networkListener != null);
        if (networkListener != null) {
            if (isNewVpnMode()) {
                UidPackageCache.getInstance().removeUidListener(networkListener);
            } else {
                AppManager.getInstance().removeScrollListener(networkListener);
            }
            networkListener = null;
        }
    }

    /**
     * Does nothing when there is no callback, for example in new mode before an engine exists.
     */
    private static void notifyTeardown() {
        SessionCallback callback = TurboSessionManager.getSessionCallback();
        if (callback != null) {
            callback.onTeardown();
        }
    }

    /**
     * In new mode the listener was never attached to ClientConfiguration, so only the field is
     * cleared.
     */
    private static void unregisterAppListener(Context context) {
        Preconditions.check(appListener != null);
        if (appListener != null) {
            if (!isNewVpnMode()) {
                ClientConfiguration.getInstance().removeListener(appListener);
            }
            appListener = null;
        }
    }

    /**
     * New mode marks the ids as changed in UidPackageCache; old mode passes them to AppManager as
     * blocked packages.
     */
    public static void setExcludedApps(String[] ids) {
        if (isNewVpnMode()) {
            UidPackageCache.getInstance().markChanged(ids);
        } else {
            AppManager.getInstance().updateBlockedPackages(ids);
        }
    }

    /**
     * Removes the listeners made by registerServiceHelperListener. Each is null-checked, so in new
     * mode, where none were made, nothing happens.
     */
    private static void unregisterAllListeners(Context context) {
        if (vpnListener != null) {
            DelayedHandler.getInstance().removeListener(vpnListener);
            vpnListener = null;
        }
        if (linkDnsListener != null) {
            SystemDnsMonitor.getInstance().removeListener(linkDnsListener);
            linkDnsListener = null;
        }
        if (connectivityListener != null) {
            ConnectivityMonitor.getInstance(context).removeListener(connectivityListener);
            connectivityListener = null;
        }
        if (vpnStateListener != null) {
            RoamingStateMonitor.getInstance(context).removeListener(vpnStateListener);
            vpnStateListener = null;
        }
        if (dnsChangeListener != null) {
            DnsSettingsMonitor.getInstance(context).removeListener(dnsChangeListener);
            dnsChangeListener = null;
        }
    }

    /**
     * Request stats are passed on only in old mode; in new mode they are dropped.
     */
    public static void addBoostCallback(WebConnectionManager.RequestStats stats) {
        if (!isNewVpnMode()) {
            WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).processStats(stats);
        }
    }

    private static void unregisterDataListener() {
        Preconditions.check(periodicListener != null);
        if (periodicListener != null) {
            if (isNewVpnMode()) {
                UidPackageCache.getInstance().removeStateListener(periodicListener);
            } else {
                AppManager.getInstance().removeStateListener(periodicListener);
            }
            periodicListener = null;
        }
    }

    /**
     * peekInstance is used so no AppSettings instance is created here; when none exists yet, the
     * setting is skipped.
     */
    public static void enableGeoCheck() {
        if (!isNewVpnMode()) {
            if (AppSettings.peekInstance() == null) return;
            AppSettings.peekInstance().setSetting(
                    AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED, true);
        }
    }

    /**
     * Clears policy before removing its listeners, so a callback that runs in between sees null
     * and returns early instead of updating a discarded result.
     */
    private static void unregisterPolicy(Context context) {
        Preconditions.check(policy != null);
        if (policy != null) {
            policy = null;
            if (isNewVpnMode()) {
                Preconditions.check(false);
            } else {
                RulesManager ruleManager = RulesManager.getInstance(context);
                ruleManager.getConfigLoader().removeListener(accountListener);
                accountListener = null;
                DnsManager.getInstance().removeListener(geoListener);
                geoListener = null;
                PlanManager.getInstance().removePlanListener(proxyListener);
                proxyListener = null;
            }
        }
    }

    /**
     * The int channel is looked up with DCChannelId.find; a number that matches no channel is
     * dropped without sending.
     */
    public static void sendDcChannelMessage(String message, String traffic, int channel,
                                     int priority, byte[] data) {
        if (isNewVpnMode()) {
            Preconditions.check(false);
        } else {
            TurboClient.DCChannelId channelId = TurboClient.DCChannelId.find(channel);
            if (channelId != null) {
                TurboClient.sendMessage(message, traffic, channelId, priority, data);
            }
        }
    }

    /**
     * Has no precondition, so calling it twice is harmless; only old mode detaches from
     * AppManager.
     */
    private static void unregisterTimeListener() {
        if (timeListener != null) {
            if (!isNewVpnMode()) {
                AppManager.getInstance().removeSelectionListener(timeListener);
            }
            timeListener = null;
        }
    }

    /**
     * In old mode nothing is stored when AppSettings has not been created yet.
     */
    public static void setTurboServiceAvailable(boolean available) {
        if (!isNewVpnMode()) {
            AppSettings appSettings = AppSettings.peekInstance();
            if (appSettings != null) {
                appSettings.setSetting(AppSettings.SettingKey.TURBO_SERVICE_AVAILABLE, available);
            }
        } else {
            Preconditions.check(false);
        }
    }

    public static void unregisterMobileListener(Context context) {
        Preconditions.check(mobileListener != null);
        if (mobileListener != null) {
            if (!isNewVpnMode()) {
                BoostManager.getInstance(context).removeListener(mobileListener);
            }
            mobileListener = null;
        }
    }

    /**
     * Normalizes each uid in the caller's array in place, so the caller sees the changed values
     * afterwards. A null or empty array skips the loop but is still passed on to the engine or the
     * WhitelistNotifier.
     */
    public static void applyAppUids(int[] uids) {
        if ((uids != null) && (uids.length > 0)) {
            for (int i = 0; i < uids.length; i++) {
                uids[i] = AppManager.normalizeUid(uids[i]);
            }
        }
        if (isNewVpnMode()) {
            if (engine != null)
                engine.postUids(uids);
        } else {
            WhitelistNotifier.getInstance().setExemptIds(uids);
        }
    }

    public static void unregisterStatsListener() {
        if (statsListener != null) {
            if (!isNewVpnMode()) {
                AppManager.getInstance().removeChangeListener(statsListener);
            }
            statsListener = null;
        }
    }

    /**
     * Only old mode reaches the controller; the new-mode branch changes nothing.
     */
    public static void setVpnEnabled(Context context, boolean enabled) {
        if (isNewVpnMode()) {
            Preconditions.check(false);
        } else {
            VpnStateManager.getInstance(context).getController().setEnabled(enabled);
        }
    }

    public static void unregisterBoostListener(Context context) {
        Preconditions.check(boostListener != null);
        if (boostListener != null) {
            if (!isNewVpnMode()) {
                WebConnectionManager.ensureInstance(context).removeListener(boostListener);
            }
            boostListener = null;
        }
    }

    /**
     * Only code 500 is recorded as DISCONNECTED_BY_USER; any other code, and any call in new mode,
     * leaves the settings alone.
     */
    public static void onDisconnectedByUser(int code) {
        if (!isNewVpnMode()) {
            if (code == 500) {
                if (AppSettings.peekInstance() == null) return;
                AppSettings.peekInstance().setSetting(
                        AppSettings.SettingKey.DISCONNECTED_BY_USER, true);
            }
        }
    }

    private static void unregisterScreenListener(Context context) {
        Preconditions.check(screenListener != null);
        if (screenListener != null) {
            if (!isNewVpnMode()) {
                FeatureStateTracker.getInstance().removeChangeListener(screenListener);
            }
            screenListener = null;
        }
    }

    /**
     * Builds the backend, then registers listeners in a fixed order and pushes the starting state
     * after the matching registration, so the callback gets current values instead of waiting for
     * the first change. registerPolicyListeners runs first so that policy exists before any later
     * listener or getter reads it.
     */
    public static void startSession(Context context, SessionCallback callback, boolean force) {
        if (isNewVpnMode()) {
            Preconditions.check(engine == null);
            // A leftover engine from a session that was not stopped is told to go to direct mode
            // (dataOn true, active false) and dropped before the new one replaces it.
            if (engine != null) {
                engine.sendDirectMode(true, false);
                engine = null;
            }
            engine = new BoostServiceConnection(context,
                    callback, force);
        } else {
            // Must come before the registrations, because in old mode getSessionCallback and every
            // notify method read this listener.
            VpnServiceHelper.setListener(callback);
            if (force) {
                // With force, the VPN controller is reset before the managers are initialised.
                VpnStateManager.getInstance(context).getController().reset();
            }
            // These inits come before AppManager.getInstance and WebConnectionManager calls in the
            // registrations below.
            WebUsageManager.init(context);
            AppManager.init(context);
            WebConnectionManager.init(context);
        }

        registerPolicyListeners(context, callback);

        registerDirectModeListeners(context, callback);

        registerStateCallback();

        registerServiceHelperListener(context);

        registerDataListener();

        // Sends onRefresh once now that the data listener will send it on later state changes.
        notifyAccountChanged();

        registerStatsListener();

        // Pushes the current restrictions once; later changes come through statsListener.
        notifyRestrictionsChanged();

        registerWifiListener(context);

        // Pushes the current whitelist state once; later changes come through wifiListener.
        pushNetworkState();

        registerTimeListener();

        // Calls onPolicyChanged once after the time listener is set up.
        notifyDataUsage();

        registerMobileListener(context);

        registerAppListener(context);

        registerScreenListener(context);

        // Sends the hello extras once; later the screen, mobile and app config listeners resend
        // them through onScreenChanged.
        pushHelloProperties();

        registerWebAppListener();

        registerBoostListener(context);

        // Reports the boost state once; later changes come through boostListener.
        notifyBoostChanged();
    }

    /**
     * Removes whichever of the two direct-mode listeners the current mode registered; the same
     * mode must hold as at registration, or the expected field will be null.
     */
    public static void unregisterDirectModeListeners(Context context) {
        if (isNewVpnMode()) {
            Preconditions.check(directModeListener != null);
            if (directModeListener != null) {
                DirectModeSettings.getInstance(context).removeListener(directModeListener);
                directModeListener = null;
            }
        } else {
            Preconditions.check(vpnDirectListener != null);
            if (vpnDirectListener != null) {
                AppSettings.getInstance(context).removeListener(vpnDirectListener);
                vpnDirectListener = null;
            }
        }
    }

    /**
     * Removes every listener and then shuts down the backend. In new mode dataOn and active go to
     * the engine through sendDirectMode; in old mode the helper listener is cleared and the
     * controller is stopped with dataOn only when active is true.
     */
    public static void stopSession(Context context, boolean dataOn, boolean active) {
        unregisterWebAppListener();
        unregisterBoostListener(context);
        // appListener is removed here, before unregisterPolicy clears policy, because its callback
        // calls policy.update without a null check.
        unregisterAppListener(context);
        unregisterScreenListener(context);
        unregisterMobileListener(context);
        unregisterTimeListener();
        unregisterWifiListener(context);
        unregisterStatsListener();
        unregisterDataListener();
        unregisterStateCallback();
        unregisterAllListeners(context);
        unregisterDirectModeListeners(context);
        // Runs after the other listeners are gone, so that only the policy's own three listeners
        // can still see it, and those null-check it.
        unregisterPolicy(context);
        if (isNewVpnMode()) {
            Preconditions.check(engine != null);
            if (engine != null) {
                engine.sendDirectMode(dataOn, active);
                engine = null;
            }
        } else {
            // Clearing the listener makes every old-mode dispatch below a no-op until the next
            // startSession.
            VpnServiceHelper.setListener(null);
            if (active) {
                VpnStateManager.getInstance(context).getController().stop(dataOn);
            }
        }
    }

    private static void unregisterWebAppListener() {
        if (webAppListener != null) {
            if (!isNewVpnMode()) {
                WebAppManager.getInstance().removeListener(webAppListener);
            }
            webAppListener = null;
        }
    }

    public static void unregisterWifiListener(Context context) {
        Preconditions.check(wifiListener != null);
        if (wifiListener != null) {
            if (!isNewVpnMode()) {
                WebWhitelistManager.getOrCreate(context).removeListener(wifiListener);
            }
            wifiListener = null;
        }
    }

    /**
     * Asks the callback whether uid may use port; with no callback the answer is false.
     */
    public static boolean isConnectionAllowed(int uid, int port) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                return engine.getVpnCallback().isPortAllowed(uid, port);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                return VpnServiceHelper.getListener().isPortAllowed(uid, port);
            }
        }
        return false;
    }

    /**
     * New mode never logs in and returns false.
     */
    public static boolean requestLogin(String account, String credential, boolean anonymous) {
        if (isNewVpnMode()) {
            return false;
        } else {
            return ServerConnection.getInstance().login(account, credential, anonymous, 1);
        }
    }

    /**
     * New mode returns a fresh LinkDns from its no-argument constructor instead of the monitor's
     * value.
     */
    public static SystemDnsMonitor.LinkDns getLinkDns() {
        if (isNewVpnMode()) {
            return new SystemDnsMonitor.LinkDns();
        } else {
            return SystemDnsMonitor.getInstance().getLinkDns();
        }
    }

    public static void resetServerConnection() {
        if (!isNewVpnMode()) {
            ServerConnection.getInstance().reset();
        }
    }

    /**
     * New mode always reports quality 3; old mode reads the stored mobile or Wi-Fi audio quality.
     */
    public static int getAudioQuality(Context context, boolean mobile) {
        if (isNewVpnMode()) {
            return 3;
        } else {
            return AppSettings.getInstance(context).getQuality(mobile ?
                    AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE :
                    AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI);
        }
    }

    /**
     * A zero-delay form of scheduleRefresh.
     */
    public static void requestRefresh() {
        scheduleRefresh(0);
    }

    /**
     * Returns a raw Set; getActiveUidArray unboxes its elements as Integer. The secondary flag is
     * used only in old mode.
     */
    public static Set getActiveUids(boolean secondary) {
        if (isNewVpnMode()) {
            return UidPackageCache.getInstance().getEnabledUids();
        } else {
            return AppManager.getInstance().getBlockedUids(secondary);
        }
    }

    /**
     * A negative delay is clamped to 0, so -100 becomes 0. The delay then goes to onBytesUpdated
     * on the callback, and it is dropped when there is none.
     */
    public static void scheduleRefresh(long delay) {
        if (delay < 0) {
            delay = 0;
        }
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onBytesUpdated(delay);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onBytesUpdated(delay);
            }
        }
    }

    /**
     * Converts the active uid set to an int array in the set's iteration order.
     */
    public static int[] getActiveUidArray(boolean secondary) {
        return toIntArray(getActiveUids(secondary));
    }

    /**
     * Passes an audio quality change to the callback; called from the old-mode settings adapter
     * with mobile chosen by key.
     */
    public static void setAudioQuality(int quality, boolean mobile) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onAudioQualityChanged(quality, mobile);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onAudioQualityChanged(quality, mobile);
            }
        }
    }

    /**
     * New mode reports port 0.
     */
    public static int getTurboServerPort() {
        if (isNewVpnMode()) {
            return 0;
        } else {
            return TurboClient.getPort();
        }
    }

    /**
     * Same routing as setAudioQuality, for image quality.
     */
    public static void setImageQuality(int quality, boolean mobile) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onImageQualityChanged(quality, mobile);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onImageQualityChanged(quality, mobile);
            }
        }
    }

    /**
     * New mode returns null; callers must handle a missing string.
     */
    public static String fetchServerString(String request) {
        if (isNewVpnMode()) {
            return null;
        } else {
            return ServerConnection.getInstance().getString(request);
        }
    }

    /**
     * Applies and commits the value only when the connection accepts the request, with the same
     * error flag passed to all three calls.
     */
    public static void applyServerSetting(String request, boolean error, String value) {
        if (!isNewVpnMode()) {
            ServerConnection.Connection connection =
                    ServerConnection.getInstance();
            if (connection.canApply(request, error)) {
                connection.apply(request, value, error);
                connection.commit(request, error);
            }
        } else {
            Preconditions.check(false);
        }
    }

    /**
     * The flag tests give spdy true, media true, screen false and disable false, so formatStatus
     * keeps all three levels at 3 and returns "3,3,3,1,0,0".
     */
    public static String buildDefaultStatus() {
        return formatStatus(3, 3, 3,
                isFlagSet((byte) 1), isFlagSet((byte) 2),
                isFlagSet((byte) 4), isFlagSet((byte) 8));
    }

    /**
     * Same routing as setAudioQuality, for video quality.
     */
    public static void setVideoQuality(int quality, boolean mobile) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onVideoQualityChanged(quality, mobile);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onVideoQualityChanged(quality, mobile);
            }
        }
    }

    /**
     * Reads the mobile direct-mode switch from whichever store the current mode uses.
     */
    public static boolean isDirectModeOnMobile(Context context) {
        if (isNewVpnMode()) {
            return DirectModeSettings.getInstance(context).
                    isDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE);
        } else {
            return AppSettings.getInstance(context).getSetting(
                    AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE);
        }
    }

    /**
     * Only old mode passes the callback and the push flag to VpnStateTracker.
     */
    public static void updateSessionCallback(SessionCallback callback, boolean push) {
        if (!isNewVpnMode()) {
            VpnStateTracker.getInstance().setVpnService(callback, push);
        }
    }

    /**
     * Reads the Wi-Fi direct-mode switch from whichever store the current mode uses.
     */
    public static boolean isDirectModeOnWifi(Context context) {
        if (isNewVpnMode()) {
            return DirectModeSettings.getInstance(context).
                    isDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI);
        } else {
            return AppSettings.getInstance(context).getSetting(
                    AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI);
        }
    }

    /**
     * Works the same in both modes: true only when the config loader's slot key set exists and
     * holds exactly this host.
     */
    public static boolean isHostAllowed(String host) {
        Set<String> hosts = RulesManager.getInstance(BoostApplication.getAppContext()).getConfigLoader().getSlotKeys();
        return hosts != null && hosts.contains(host);
    }

    /**
     * In old mode, the policy's pair, or null when there is no policy; new mode always returns
     * null.
     */
    public static Pair getAccountPair() {
        if (isNewVpnMode()) {
            return null;
        } else {
            RoutingResult result = getPolicy();
            return (result != null ? result.getPair() : null);
        }
    }

    public static void openBoostUi(Context context) {
        if (!isNewVpnMode()) {
            BoostUIService.startBoostIfAllowed(context);
        }
    }

    /**
     * Picks the routing pair in old mode. Null when the system DNS is suppressed. If a server is
     * selected, the plan is not basic, and boost is off or the DNS is privacy compatible, the pair
     * is the server's domains and excluded domains. Otherwise, with boost on, it is the config
     * host name and null. For example, boost on with a basic plan gives (hostName, null); boost
     * off with a basic plan gives null.
     */
    public static Pair getStatusPair(Context context) {
        if (isNewVpnMode()) {
            return null;
        } else {
            if (SystemDnsMonitor.getInstance().isSuppressed()) {
                return null;
            }
            boolean boost = isBoostEnabled();
            AppEntry selected = DnsManager.getInstance().getSelectedServer();
            boolean premium = selected != null && !PlanManager.getInstance().isBasic() &&
                    (!boost || DnsManager.isCompatibleWithPrivacyMode());
            if (premium) {
                return Pair.create(selected.domains, selected.excludedDomains);
            } else if (boost) {
                return Pair.create(RulesManager.getInstance(context).
                        getConfigLoader().getHostName(), null);
            }
        }
        return null;
    }

    /**
     * Every element must be an Integer, since each is cast and unboxed; the array length matches
     * the set size.
     */
    private static int[] toIntArray(Set ids) {
        int i = 0;
        int[] result = new int[ids.size()];
        for (Iterator it = ids.iterator(); it.hasNext(); i++) {
            result[i] = (Integer) it.next();
        }
        return result;
    }

    /**
     * New mode gives the first package cached for the uid; old mode looks the uid up with
     * AppManager and returns null when no app is found.
     */
    public static String getPackageName2(int uid) {
        if (isNewVpnMode()) {
            return UidPackageCache.getInstance().getFirstPackageName(uid);
        } else {
            AppManager.AppInfo info = AppManager.getInstance().findAppByUid(uid, 2);
            return (info != null ? info.getPackageName() : null);
        }
    }

    /**
     * Passes 1 as the second argument to disconnect; new mode does nothing.
     */
    public static void disconnectHost(String host) {
        if (!isNewVpnMode()) {
            ServerConnection.getInstance().disconnect(host, 1);
        }
    }

    /**
     * A public entry point to refreshStateNow.
     */
    public static void refresh(Context context) {
        refreshStateNow(context);
    }

    /**
     * New mode returns the built-in AppSettings defaults for mobile or Wi-Fi instead of stored
     * values.
     */
    public static int getImageQuality(Context context, boolean mobile) {
        if (isNewVpnMode()) {
            return (mobile ? AppSettings.defaultImageQualityMobile :
                    AppSettings.defaultImageQualityWifi);
        } else {
            return AppSettings.getInstance(context).getQuality(mobile ?
                    AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE :
                    AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI);
        }
    }

    /**
     * Called from networkListener; passes the event to the callback as onStopped.
     */
    private static void notifyNetworkChanged() {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onStopped();
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onStopped();
            }
        }
    }

    /**
     * Only calls onPolicyChanged on the callback.
     */
    public static void reloadState() {
        notifyDataUsage();
    }

    /**
     * Asks the callback for a state with the account pair, data-saving flag and mobile flag. In
     * new mode those are null, false and true. Returns -1 when there is no callback.
     */
    public static int getConnectionState(boolean request) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                return engine.getVpnCallback().onConnectionState(request,
                        getAccountPair(), isDataSavingOn(), isMobileDataAllowed());
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                return VpnServiceHelper.getListener().onConnectionState(request,
                        getAccountPair(), isDataSavingOn(), isMobileDataAllowed());
            }
        }
        return -1;
    }

    /**
     * Called on direct-mode changes; passes them to the callback as onPaused.
     */
    private static void notifyConnectionChanged() {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onPaused();
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onPaused();
            }
        }
    }

    /**
     * A public entry point to notifyTeardown.
     */
    public static void notifySessionEnded() {
        notifyTeardown();
    }

    /**
     * In supportedOnly mode, the app's own uid is added with its own package name when the map
     * lacks it, so the caller always sees this app. The map comes from the mode's source and is
     * changed in place.
     */
    public static SparseArray getUidMap(boolean supportedOnly) {
        SparseArray info = null;
        if (isNewVpnMode()) {
            info = UidPackageCache.getInstance().getPackageNamesByUid();
        } else {
            info = AppManager.getInstance().getUidLabels();
        }

        if (supportedOnly) {
            int uid = Process.myUid();
            if (info.get(uid) == null) {
                info.append(uid, BoostApplication.getAppContext().getPackageName());
            }
        }
        return info;
    }

    /**
     * Only old mode has anything to send, and only when the helper listener is set.
     */
    private static void pushHelloProperties() {
        if (!isNewVpnMode()) {
            if (VpnServiceHelper.getListener() != null) {
                TurboClient.HelloProperties props = new TurboClient.HelloProperties();
                VpnServiceHelper.getListener().onExtrasReceived(props.getPackedExtras());
            }
        }
    }

    /**
     * Returns null outside a session, after unregisterPolicy; the getters below fall back to other
     * values in that case.
     */
    public static RoutingResult getPolicy() {
        Preconditions.check(policy != null);
        return policy;
    }

    private static void notifyAccountChanged() {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onRefresh();
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onRefresh();
            }
        }
    }

    /**
     * New mode always allows mobile data; old mode asks the policy and falls back to
     * isTurboAvailable when there is none.
     */
    private static boolean isMobileDataAllowed() {
        if (isNewVpnMode()) {
            return true;
        } else {
            RoutingResult result = getPolicy();
            return (result != null ? result.isMobileAllowed() : isTurboAvailable());
        }
    }

    private static void notifyDataUsage() {
        SessionCallback callback = TurboSessionManager.getSessionCallback();
        if (callback != null) {
            callback.onPolicyChanged();
        }
    }

    /**
     * New mode is never data saving; old mode asks the policy and falls back to isBoostEnabled
     * when there is none.
     */
    public static boolean isDataSavingOn() {
        if (isNewVpnMode()) {
            return false;
        } else {
            RoutingResult result = getPolicy();
            return (result != null ? result.isDataSaving() : isBoostEnabled());
        }
    }

    private static void notifyRestrictionsChanged() {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onRestrictionsChanged();
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onRestrictionsChanged();
            }
        }
    }

    /**
     * New mode always reports turbo as available; this value also seeds the RoutingResult in
     * registerPolicyListeners.
     */
    public static boolean isTurboAvailable() {
        if (isNewVpnMode()) {
            return true;
        } else {
            return AdTiming.isTurboAvailable();
        }
    }

    private static void notifyBoostChanged() {
        SessionCallback callback = TurboSessionManager.getSessionCallback();
        if (callback != null) {
            callback.onBoostChanged();
        }
    }

    /**
     * New mode returns the immutable empty set from Collections, so callers must not add to it.
     */
    public static Set getAllowedApps() {
        if (isNewVpnMode()) {
            return Collections.emptySet();
        } else {
            return AppManager.getInstance().getAllowedPackages();
        }
    }

    /**
     * Called by webAppListener; does nothing when there is no callback.
     */
    private static void notifyWebAppChanged() {
        SessionCallback callback = TurboSessionManager.getSessionCallback();
        if (callback != null) {
            callback.onWebAppChanged();
        }
    }

    /**
     * New mode always routes in DirectMode with no entries.
     */
    public static RouteConfig getRouteConfig() {
        if (isNewVpnMode()) {
            return new RouteConfig(RouteConfig.RouteType.DirectMode, Collections.emptySet());
        } else {
            return AppManager.getInstance().getRouteConfig();
        }
    }

    /**
     * Sends the whitelist manager's active flag and uids to the old-mode listener; new mode sends
     * nothing.
     */
    private static void pushNetworkState() {
        if (!isNewVpnMode()) {
            if (VpnServiceHelper.getListener() != null) {
                WebWhitelistManager manager = WebWhitelistManager.getInstance();
                boolean active = manager.isActive();
                VpnServiceHelper.getListener().onAppsChanged(active, manager.getActiveUids());
            }
        }
    }

    /**
     * Shared by the screen, mobile and app config listeners to resend the hello extras.
     */
    static void onScreenChanged() {
        pushHelloProperties();
    }

    /**
     * Null input gives null and an empty array gives an empty map. In old mode each uid maps to
     * its app label, and to null when the uid is 0 or below, no app is found, or the app has been
     * removed; for example [0, 10050] gives {0: null, 10050: label or null}.
     */
    public static SparseArray getUidNames(int[] uids) {
        if (uids == null) {
            return null;
        } else if (uids.length == 0) {
            return new SparseArray();
        } else if (isNewVpnMode()) {
            return UidPackageCache.getInstance().getPackageNamesForUids(uids);
        } else {
            SparseArray array = new SparseArray(uids.length);
            for (int i = 0; i < uids.length; i++) {
                Preconditions.check(uids[i] >= 0);
                if (uids[i] <= 0) {
                    array.put(uids[i], null);
                } else {
                    AppManager.AppInfo info = AppManager.getInstance().
                            findAppByUid(uids[i], 2);
                    array.put(uids[i], ((info != null && !info.isRemoved()) ? info.getLabel() : null));
                }
            }
            return array;
        }
    }

    /**
     * Passes the packet to the callback and returns its result, or -1 when there is no callback.
     */
    public static int sendDataPacket(boolean out, byte[] data, int len, byte[] ext, int flags) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                return engine.getVpnCallback().onPacket(out, data, len, ext, flags);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                return VpnServiceHelper.getListener().onPacket(out, data, len, ext, flags);
            }
        }
        return -1;
    }

    /**
     * New mode never reports boost; old mode reports whether WebConnectionManager's current
     * connection is active.
     */
    public static boolean isBoostEnabled() {
        if (isNewVpnMode()) {
            return false;
        } else {
            return WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).isCurrentActive();
        }
    }

    /**
     * New mode hands the whole state to VpnStateCache. Old mode records received and sent bytes
     * for each rule entry per web app, and for each socket entry per package with its duration.
     */
    public static void applySettings(VpnStatus.VpnState vpnState) {
        if (isNewVpnMode()) {
            VpnStateCache.getInstance().updateState(vpnState);
        } else {
            WebUsageManager usageManager = WebUsageManager.getInstance(BoostApplication.getAppContext());
            for (VpnStatus.VpnRuleEntry entry : (Collection<VpnStatus.VpnRuleEntry>) vpnState.rules.values()) {
                usageManager.recordWebapp(entry.getPackageName(),
                        entry.getRxBytes(), entry.getTxBytes());
            }
            for (VpnStatus.VpnSocketEntry entry : (Collection<VpnStatus.VpnSocketEntry>) vpnState.sockets.values()) {
                usageManager.recordPackageRange(entry.getPackageName(),
                        entry.getRxBytes(), entry.getTxBytes(), entry.getDuration());
            }
        }
    }

    /**
     * New mode has no host and returns null.
     */
    public static String getServerHost() {
        if (isNewVpnMode()) {
            return null;
        } else {
            return DelayedHandler.getInstance().getHost();
        }
    }

    /**
     * Passes the uid to the callback as onUidChanged.
     */
    public static void disconnectUid(int uid) {
        if (isNewVpnMode()) {
            if ((engine != null) && (engine.getVpnCallback() != null)) {
                engine.getVpnCallback().onUidChanged(uid);
            }
        } else {
            if (VpnServiceHelper.getListener() != null) {
                VpnServiceHelper.getListener().onUidChanged(uid);
            }
        }
    }

    /**
     * Returns the uid found for package id: 0 for a null or empty id, and in old mode 0 when no
     * app matches. New mode returns whatever UidPackageCache gives.
     */
    public static int getHostFlags(String id) {
        if (id == null || id.isEmpty()) {
            return 0;
        } else if (isNewVpnMode()) {
            return UidPackageCache.getInstance().getUidForPackage(id);
        } else {
            AppManager.AppInfo info = AppManager.getInstance().findAppByPackage(id, 0);
            return (info != null ? info.getUid() : 0);
        }
    }

    /**
     * Unlike most of the other listeners, this one is attached in both modes, to UidPackageCache
     * or to AppManager.
     */
    private static void registerStateCallback() {
        Preconditions.check(networkListener == null);
        if (networkListener != null) {
            unregisterStateCallback();
        }
        networkListener = new ScrollListener() {
            @Override
            public void onScroll() {
                notifyNetworkChanged();
            }
        };
        if (isNewVpnMode()) {
            UidPackageCache.getInstance().addUidListener(networkListener);
        } else {
            AppManager.getInstance().addScrollListener(networkListener);
        }
    }

    /**
     * In old mode the policy's user DNS, or null when there is no policy.
     */
    public static UserDns getUserDns() {
        if (isNewVpnMode()) {
            return null;
        } else {
            RoutingResult result = getPolicy();
            return (result != null ? result.getUserDns() : null);
        }
    }

    /**
     * On a client config change, resends the hello extras and recomputes policy, requesting a
     * refresh on change. The callback reads policy directly, which is set while the listener is
     * attached because stopSession removes it before clearing policy.
     */
    private static void registerAppListener(final Context context) {
        Preconditions.check(appListener == null);
        if (appListener != null) {
            unregisterAppListener(context);
        }
        appListener = new ClientConfiguration.ConfigListener() {
            @Override
            public void onConfigChanged() {
                onScreenChanged();
                if (policy.update(getStatusPair(context), isVpnReady(), isBoostEnabled())) {
                    requestRefresh();
                }
            }
        };

        if (!isNewVpnMode()) {
            ClientConfiguration.getInstance().addListener(appListener);
        }
    }

    /**
     * New mode returns the built-in AppSettings video defaults; old mode reads the stored value.
     */
    public static int getVideoQuality(Context context, boolean mobile) {
        if (isNewVpnMode()) {
            return (mobile ? AppSettings.defaultVideoQualityMobile :
                    AppSettings.defaultVideoQualityWifi);
        } else {
            return AppSettings.getInstance(context).getQuality(mobile ?
                    AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE :
                    AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI);
        }
    }

    /**
     * The precondition checks three of the fields, but the cleanup through unregisterAllListeners
     * removes all five. In new mode the method returns after that cleanup and registers nothing.
     * In old mode connectivity and roaming changes both become onNetworkChanged, DNS settings
     * changes become onDnsChanged, and the link DNS and delayed handler listeners are added last.
     */
    private static void registerServiceHelperListener(final Context context) {
        Preconditions.check(connectivityListener == null && vpnStateListener == null
                && dnsChangeListener == null);
        if (connectivityListener != null || vpnStateListener != null
                || dnsChangeListener != null) {
            unregisterAllListeners(context);
        }
        if (isNewVpnMode()) {
            return;
        }
        connectivityListener = new ConnectivityMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(NetworkInfo info) {
                SessionCallback listener = TurboSessionManager.getSessionCallback();
                if (listener != null) {
                    listener.onNetworkChanged();
                }
            }
        };
        ConnectivityMonitor.getInstance(context).addListener(connectivityListener);
        vpnStateListener = new RoamingStateMonitor.RoamingListener() {
            @Override
            public void onRoamingChanged() {
                SessionCallback listener = TurboSessionManager.getSessionCallback();
                if (listener != null) {
                    listener.onNetworkChanged();
                }
            }
        };
        RoamingStateMonitor.getInstance(context).addListener(vpnStateListener);
        dnsChangeListener = new DnsSettingsMonitor.DnsListener() {
            @Override
            public void onDnsChanged() {
                SessionCallback callback = TurboSessionManager.getSessionCallback();
                String servers = DnsSettingsMonitor.getInstance(context).getDns();
                // A change is forwarded only when the monitor gives a non-null server string and a
                // callback exists.
                if (callback != null && servers != null) {
                    callback.onDnsChanged(servers);
                }
            }
        };
        DnsSettingsMonitor.getInstance(context).addListener(dnsChangeListener);
        linkDnsListener = new DnsRefreshListener(context);
        SystemDnsMonitor.getInstance().addListener(linkDnsListener);
        vpnListener = new SessionEndedListener();
        DelayedHandler.getInstance().addListener(vpnListener);
    }

    /**
     * Null when new mode has no engine yet, or when old mode has no helper listener.
     */
    public static SessionCallback getSessionCallback() {
        SessionCallback callback = null;
        if (isNewVpnMode()) {
            if (engine != null) {
                callback = engine.getVpnCallback();
            }
        } else {
            callback = VpnServiceHelper.getListener();
        }
        return callback;
    }

    /**
     * App state changes become onRefresh on the callback through notifyAccountChanged, in either
     * mode.
     */
    private static void registerDataListener() {
        Preconditions.check(periodicListener == null);
        if (periodicListener != null) {
            unregisterDataListener();
        }
        periodicListener = new StateListener() {
            @Override
            public void onStateChanged() {
                notifyAccountChanged();
            }
        };
        if (isNewVpnMode()) {
            UidPackageCache.getInstance().addStateListener(periodicListener);
        } else {
            AppManager.getInstance().addStateListener(periodicListener);
        }
    }

    /**
     * In old mode, bit 1 of the device flags gives spdy, 2 gives media, 4 gives screen and 8 gives
     * disable. For example, bits 1 and 2 with levels image 2, video 1, audio 0 give "2,1,0,1,0,0".
     * Without DeviceInfo, and always in new mode, the default string is used.
     */
    public static String getServerStatus() {
        if (isNewVpnMode()) {
            return buildDefaultStatus();
        } else {
            DeviceInfo info = WebAppManager.getFreeBasicsSettings();
            if (info != null) {
                boolean level = info.hasFlag((byte) 1);
                boolean video = info.hasFlag((byte) 8);
                boolean audio = info.hasFlag((byte) 2);
                boolean image = info.hasFlag((byte) 4);
                // The settings keep each level as its index (SettingsFacade.indexOfLevel).
                int index = info.levels.image;
                int video_index = info.levels.video;
                int audio_index = info.levels.audio;
                return formatStatus(index, video_index, audio_index, level, audio, image, video);
            }
            return buildDefaultStatus();
        }
    }

    /**
     * Creates policy in both modes, but only old mode attaches the config, DNS and plan listeners
     * and seeds the result. Config changes first update the request key and report a new host to
     * the callback captured here, then recompute; DNS and plan changes only recompute.
     */
    private static void registerPolicyListeners(final Context context, final SessionCallback callback) {
        Preconditions.check(policy == null);
        if (policy != null) {
            unregisterPolicy(context);
        }
        policy = new RoutingResult(isTurboAvailable());
        if (isNewVpnMode()) {
            Preconditions.check(false);
        } else {
            final RulesManager ruleManager = RulesManager.getInstance(context);
            accountListener = new ConfigLoader.ConfigListener() {
                @Override
                public void onConfigChanged() {
                    RoutingResult current = policy;
                    if (current == null) {
                        return;
                    }
                    if (current.updateFrom(ruleManager.getConfigLoader().buildRequestKey())) {
                        // The host is sent only when updateFrom reports that the request key
                        // changed the result.
                        callback.onHostChanged(current.getHost());
                    }
                    if (current.update(getStatusPair(context), isVpnReady(), isBoostEnabled())) {
                        requestRefresh();
                    }
                }
            };
            ruleManager.getConfigLoader().addListener(accountListener);
            geoListener = new DnsManager.DnsChangeListener() {
                @Override
                public void onServersChanged() {
                    RoutingResult current = policy;
                    if (current != null && current.update(getStatusPair(context), isVpnReady(), isBoostEnabled())) {
                        requestRefresh();
                    }
                }
            };
            DnsManager.getInstance().addListener(geoListener);
            proxyListener = new PlanManager.PlanListener() {
                @Override
                public void onPlanChanged() {
                    RoutingResult current = policy;
                    if (current != null && current.update(getStatusPair(context), isVpnReady(), isBoostEnabled())) {
                        // With analytics enabled, a plan change waits 1500 before refreshing;
                        // otherwise the refresh is immediate.
                        if (!isNewVpnMode() && Analytics.getInstance().isEnabled()) {
                            scheduleRefresh(1500);
                        } else {
                            requestRefresh();
                        }
                    }
                }
            };
            PlanManager.getInstance().addPlanListener(proxyListener);
            // Seeds the result with the request key and current state; both return values are
            // ignored, so no refresh is requested at this point.
            policy.updateFrom(ruleManager.getConfigLoader().buildRequestKey());
            policy.update(getStatusPair(context), isVpnReady(), isBoostEnabled());
        }
    }

    // Builds "image,video,audio,flag,flag,flag"; levels are cleared when the first flag is off
    private static String formatStatus(int image, int video, int audio,
                                       boolean spdy, boolean media, boolean screen, boolean disable) {
        // disable forces image to 4 even when spdy is off, and both make the last field 0. With
        // spdy off and disable off, all three levels become 0 and the last field is 1:
        // (3,3,3,false,true,false,false) gives "0,0,0,1,0,1".
        if (disable) {
            image = 4;
        } else if (!spdy) {
            image = 0;
        }

        if (!spdy) {
            video = 0;
            audio = 0;
        }

        // Locale.US keeps the numbers in ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d,%d,%d,%d,%d,%d", image, video, audio,
                (media ? 1 : 0), (screen ? 1 : 0), (disable || spdy ? 0 : 1));
    }

    /**
     * Replaces any existing selection listener; only old mode attaches it to AppManager.
     */
    private static void registerTimeListener() {
        if (timeListener != null) {
            unregisterTimeListener();
        }
        timeListener = new SelectionReloadListener();
        if (!isNewVpnMode()) {
            AppManager.getInstance().addSelectionListener(timeListener);
        }
    }

    /**
     * In old mode, returns whether the whitelist manager is active; new mode returns false.
     */
    public static boolean isWifiConnected(Context context) {
        if (isNewVpnMode()) {
            return false;
        } else {
            return WebWhitelistManager.getOrCreate(context).isActive();
        }
    }

    /**
     * BoostManager changes resend the hello extras; in new mode the listener is created but never
     * attached.
     */
    private static void registerMobileListener(Context context) {
        Preconditions.check(mobileListener == null);
        if (mobileListener != null) {
            unregisterMobileListener(context);
        }
        mobileListener = new BoostManager.Callback() {
            @Override
            public void onChanged() {
                onScreenChanged();
            }
        };
        if (!isNewVpnMode()) {
            BoostManager.getInstance(context).addListener(mobileListener);
        }
    }

    /**
     * Passes the country event on in old mode only.
     */
    public static void logEvent(String country, boolean active, String read, int media) {
        if (!isNewVpnMode()) {
            CountryManager.postCountryEvent(country, active, read, media);
        }
    }

    /**
     * Restriction changes from AppManager become onRestrictionsChanged on the callback; no
     * precondition, so an old listener is replaced.
     */
    private static void registerStatsListener() {
        if (statsListener != null) {
            unregisterStatsListener();
        }
        statsListener = new AppWebRestrictions.ChangeListener() {
            @Override
            public void onChanged() {
                notifyRestrictionsChanged();
            }
        };
        if (!isNewVpnMode()) {
            AppManager.getInstance().addChangeListener(statsListener);
        }
    }

    /**
     * Passes the server error on in old mode only.
     */
    public static void reportEvent(String read, String session, int media) {
        if (!isNewVpnMode()) {
            VpnManager.forwardServerError(read, session, media);
        }
    }

    /**
     * Extends StateAdapter and overrides only onActiveChanged, so each change of boost activity
     * becomes onBoostChanged on the callback.
     */
    private static void registerBoostListener(Context context) {
        Preconditions.check(boostListener == null);
        if (boostListener != null) {
            unregisterBoostListener(context);
        }
        boostListener = new WebConnectionManager.StateAdapter() {
            @Override
            public void onActiveChanged(boolean active) {
                notifyBoostChanged();
            }
        };
        if (!isNewVpnMode()) {
            WebConnectionManager.ensureInstance(context).addListener(boostListener);
        }
    }

    /**
     * Receives every event this class forwards; in new mode the instance comes from the engine,
     * and in old mode from VpnServiceHelper. Each dispatch method here does nothing, or returns a
     * fixed fallback, when no instance is available.
     */
    public interface SessionCallback {
        void onExtrasReceived(byte[] packed);

        boolean isPortAllowed(int uid, int port);

        boolean isSocketAllowed(Socket socket);

        void onUidChanged(int uid);

        void onStarted();

        void onStopped();

        void onPaused();

        void onRestrictionsChanged();

        void onWebAppChanged();

        void onTeardown();

        void onAppsChanged(boolean active, int[] uids);

        void onHostChanged(String host);

        void onPolicyChanged();

        void onDnsChanged(String dnsServers);

        void onNetworkChanged();

        void onDataChanged();

        void onRefresh();

        void onBoostChanged();

        /**
         * This class returns -1 in place of this result when no callback exists.
         */
        int onConnectionState(boolean request, Pair status, boolean dataSaving,
                              boolean mobileAllowed);

        int onPacket(boolean outgoing, byte[] data, int fps, byte[] wakeup,
                     int flags);

        void onImageQualityChanged(int quality, boolean mobile);

        void onVideoQualityChanged(int quality, boolean mobile);

        void onAudioQualityChanged(int quality, boolean mobile);

        /**
         * Receives the non-negative delay from scheduleRefresh: 0 for requestRefresh, or 1500
         * after a plan change with analytics enabled.
         */
        void onBytesUpdated(long delay);

        void onStopRequested();
    }
}
