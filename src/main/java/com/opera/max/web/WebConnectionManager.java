/*
 * Decides whether a privacy mode is in effect from the boost timer level, the VPN state
 * controller, the per-network privacy settings and the type of the connected network, and tells
 * registered StateListeners when that state changes. Per-app request counts go the other way:
 * processStats turns them into BlockingEntry records, queues them, and a single flush task on the
 * WebUsageManager engine drains the queue and hands the usage results to registered timed tasks.
 * It also starts asynchronous stat queries whose result objects are filled in on the engine. init
 * or ensureInstance must run first, because they build the singleton and bind the engine that
 * every task reads. start registers the three listeners that drive updateState, and stop removes
 * them.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DeviceCapabilities;
import com.opera.max.util.EventDispatcher;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MessageTask;
import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.webapps.WebAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import rules.RulesManager;
import app.ui.BitUtils;
import com.opera.max.web.UrlUtils;
import webapp.ActiveWebApp;

public class WebConnectionManager {
    /**
     * Created once, under the class lock, by init or ensureInstance; getInstance fails its
     * precondition while this is still null.
     */
    private static WebConnectionManager instance;

    private final Context appContext;
    private final AppManager appManager;
    private final AppSettings privacySettings;

    /**
     * Null while the constructor runs and assigned by bindEngine straight after, so no task that
     * reads it may run before binding; volatile makes that write visible to the threads running
     * the tasks.
     */
    private volatile WebUsageManager engine;
    private final DomainCache domainCache = new DomainCache();
    /**
     * Scheduled only when addPending reports that the queue has just gone from empty to one item,
     * so each batch of entries gets one flush.
     */
    private final Runnable flushTask;

    private final Object listenerLock = new Object();
    /**
     * Every access goes through listenerLock, in registration, unregistration, result dispatch and
     * event notification alike.
     */
    private final TimedTaskRegistry listeners = new TimedTaskRegistry();

    private final Object queueLock = new Object();
    /**
     * Guarded by queueLock; drainPending swaps in a fresh list instead of clearing this one, so
     * the drained list can be read without the lock.
     */
    private List pending = new ArrayList();

    private final ConnectivityMonitor connectivity;
    private final Runnable refreshTask;

    /**
     * Read once at construction. When false, wifi and mobile privacy move together: the
     * constructor aligns them, setWifiPrivacy targets both, and getFlags takes its simpler
     * branches.
     */
    private final boolean featureEnabled;

    /**
     * These five fields are the last snapshot seen by updateState, which compares fresh readings
     * against them to find out what changed; networkType is null when no network is connected.
     */
    private boolean boostActive;
    private boolean screenOff;
    private boolean wifiAllowed;
    private boolean mobileAllowed;
    private NetworkType networkType;

    /**
     * updateState posts codes 0 to 5 on this dispatcher; StateMessage turns each code back into a
     * listener callback.
     */
    private EventDispatcher dispatcher = new EventDispatcher();

    private WebConnectionManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.appManager = AppManager.getInstance(context);
        this.connectivity = ConnectivityMonitor.getInstance(context);
        this.featureEnabled = FeatureFlags.getInstance().isOemUdsReady();
        this.flushTask = new Runnable() {
            @Override
            public void run() {
                List queue = WebConnectionManager.this.drainPending();
                if (queue != null) {
                    Map usage = WebConnectionManager.this.engine.queryUsage(queue);
                    WebConnectionManager.this.dispatchResults(usage);
                }
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                WebConnectionManager.this.engine.sync(true);
            }
        };
        this.privacySettings = SettingsFacade.getSettings();
        // On a restricted or unsupported device both settings are forced off before they are
        // cached, so privacy never starts out enabled there.
        if (BoostManager.isRestricted() || !DeviceCapabilities.isSupported()) {
            this.privacySettings.stealthModeWifiEnabled.setValue(false);
            this.privacySettings.stealthModeMobileEnabled.setValue(false);
        }
        this.wifiAllowed = this.privacySettings.stealthModeWifiEnabled.getValue();
        this.mobileAllowed = this.privacySettings.stealthModeMobileEnabled.getValue();
        // With the feature off, a saved state of wifi on and mobile off is brought into line by
        // copying the wifi value to mobile and saving it. Example: wifi=true and mobile=false end
        // up as both true.
        if (!this.featureEnabled && this.privacySettings.stealthModeWifiEnabled.getValue() && !this.privacySettings.stealthModeMobileEnabled.getValue()) {
            this.mobileAllowed = this.wifiAllowed;
            this.privacySettings.stealthModeMobileEnabled.setValue(this.mobileAllowed);
        }
        if (!DeviceCapabilities.isSupported() && !BoostTimerManager.getInstance().getTimer().isLevelOff()) {
            BoostTimerManager.getInstance().getTimer().refreshTimer();
        }
        // Takes the initial snapshot here, so the first updateState call reports only real changes
        // since construction.
        this.boostActive = BoostTimerManager.getInstance().getTimer().isLevelActive();
        this.screenOff = !VpnStateController.getInstance(this.appContext).hasDisconnectReason();
        this.networkType = typeOf(this.connectivity.getActiveNetworkInfo());
    }

    /**
     * Returns true only for the first item added since the last drain, which tells the caller to
     * schedule the flush task; later items are picked up by that same flush.
     */
    private boolean addPending(PlanFilter task) {
        synchronized (this.queueLock) {
            this.pending.add(task);
            return this.pending.size() == 1;
        }
    }

    /**
     * Clamps a negative count to 0 and then requires a positive count. Only countable types are
     * queued, and only while the engine has a network state, because the entry records that
     * state's carrier; otherwise the count is dropped.
     */
    private void enqueue(int uid, int type, int count, int extra, boolean foreground) {
        if (count < 0) {
            count = 0;
        }
        boolean z = count > 0;
        Preconditions.check(z);
        if (count != 0 && BlockingEntry.isCountable(type)) {
            NetworkState.NetworkStateHolder holder = WebUsageManager.getInstance(this.appContext).getNetworkState();
            if (holder != null) {
                BlockingEntry entry = new BlockingEntry(uid, type, count,
                        holder.getState().carrier, foreground);
                // 0x10000 marks background traffic
                if (addPending(new PlanFilter(entry, (65536 & extra) != 0))) {
                    // Any other item added before the flush runs joins the same drained list.
                    this.engine.execute(this.flushTask, false);
                }
            }
        }
    }

    /**
     * Synchronized, so its comparison and field updates cannot interleave with the synchronized
     * getters. The two PRIVACY state keys are written on every call; change events are posted only
     * when one of the five snapshot fields differs.
     */
    private synchronized void updateState() {
        boolean isActive = BoostTimerManager.getInstance().getTimer().isLevelActive();
        boolean isScreenOff = !VpnStateController.getInstance(this.appContext).hasDisconnectReason();
        boolean newWifi = this.privacySettings.stealthModeWifiEnabled.getValue();
        boolean newMobile = this.privacySettings.stealthModeMobileEnabled.getValue();
        NetworkType newType = typeOf(this.connectivity.getActiveNetworkInfo());
        // When nothing is connected the last known type is kept, so losing the network on its own
        // never counts as a change of type.
        if (newType == null) {
            newType = this.networkType;
        }
        this.privacySettings.setState(AppSettings.StateKey.PRIVACY_ON_MOBILE, isActive && newMobile);
        this.privacySettings.setState(AppSettings.StateKey.PRIVACY_ON_WIFI, isActive && newWifi);

        if (this.boostActive != isActive || this.screenOff != isScreenOff
                || this.wifiAllowed != newWifi || this.mobileAllowed != newMobile
                || this.networkType != newType) {
            // The before values must be read while the old snapshot is still in the fields,
            // because the assignments below overwrite it and the comparisons depend on the old
            // values.
            boolean wifiChanged = this.wifiAllowed != newWifi;
            boolean mobileChanged = this.mobileAllowed != newMobile;
            boolean wifiAllowedBefore = isAllowed(NetworkType.Wifi);
            boolean mobileAllowedBefore = isAllowed(NetworkType.Mobile);
            boolean activeBefore = isCurrentActive();

            this.boostActive = isActive;
            this.screenOff = isScreenOff;
            this.networkType = newType;
            this.wifiAllowed = newWifi;
            this.mobileAllowed = newMobile;

            // A single timestamp is shared by all three change-time settings written during this
            // update.
            long stamp = TimeSpan.now();
            boolean activeAfter = isCurrentActive();
            // Only a flip of the overall active state hides the privacy hint (on activation only),
            // records the time, updates the VPN flag on the network state, asks the rules loader
            // to check its slots and posts code 2.
            if (activeBefore != activeAfter) {
                if (activeAfter) {
                    FeatureHintManager.Feature.Privacy.hide(BoostApplication.getAppContext());
                }
                this.privacySettings.covertStateChangeTime.setValue(stamp);
                NetworkState.NetworkStateHolder holder = this.engine.getNetworkState();
                if (holder != null) {
                    holder.setVpnActive(activeAfter);
                }
                RulesManager rulesManager = RulesManager.peekInstance();
                if (rulesManager != null) {
                    rulesManager.getConfigLoader().notifyIfSlotsChanged();
                }
                this.dispatcher.post(Boolean.valueOf(activeAfter), 2);
            }
            if (wifiChanged) {
                this.dispatcher.post(Boolean.valueOf(this.wifiAllowed), 0);
            }
            if (mobileChanged) {
                this.dispatcher.post(Boolean.valueOf(this.mobileAllowed), 1);
            }
            // The allowed state flipped, so !wifiAllowedBefore is the new value that listeners
            // receive.
            if (wifiAllowedBefore != isAllowed(NetworkType.Wifi)) {
                this.privacySettings.covertStateWifiChangeTime.setValue(stamp);
                this.dispatcher.post(Boolean.valueOf(!wifiAllowedBefore), 3);
            }
            if (mobileAllowedBefore != isAllowed(NetworkType.Mobile)) {
                this.privacySettings.covertStateMobileChangeTime.setValue(stamp);
                this.dispatcher.post(Boolean.valueOf(!mobileAllowedBefore), 4);
            }
            // Code 5 is posted last, after any specific change events for this update.
            this.dispatcher.post(null, 5);
        }
    }

    /**
     * Receives the usage map from the flush task and passes it to every registered timed task
     * while holding listenerLock.
     */
    private void dispatchResults(Map map) {
        synchronized (this.listenerLock) {
            this.listeners.updateAll(map);
        }
    }

    // Bits: 1 boost inactive, 2 screen active, 4 privacy off, 8 wifi privacy off,
    // 16 on mobile without privacy, 32 mobile privacy off
    public synchronized int getFlags() {
        // Example with feature on, boost active, screenOff true, connected to Mobile, wifi privacy
        // on and mobile privacy off: Mobile is not enabled, so bit 16 is set; wifi is enabled, so
        // 8 is not set; the result is 16.
        int flags = 0;
        if (!this.boostActive) {
            flags = 1;
        }
        if (!this.screenOff) {
            flags |= 2;
        }
        // No connected network. With the feature on, the result is only bits 32 and 8 for
        // whichever side is off; with the feature off, 0 extra bits need both networks enabled.
        if (this.networkType == null) {
            if (this.featureEnabled) {
                if (shouldRestrictMobile()) {
                    flags |= 32;
                    if (!isNetworkEnabled(NetworkType.Wifi)) {
                        flags |= 8;
                    }
                } else if (!isNetworkEnabled(NetworkType.Wifi)) {
                    flags |= 8;
                }
                return flags;
            } else if (isNetworkEnabled(NetworkType.Wifi) && isNetworkEnabled(NetworkType.Mobile)) {
                return flags;
            }
        } else if (isNetworkEnabled(this.networkType)) {
            return flags;
        } else {
            if (this.featureEnabled) {
                if (this.networkType == NetworkType.Mobile) {
                    flags |= 16;
                    if (!isNetworkEnabled(NetworkType.Wifi)) {
                        flags |= 8;
                    }
                    return flags;
                } else if (this.networkType == NetworkType.Wifi) {
                    return flags | 8;
                }
                return flags;
            }
        }
        // Reached only with the feature off, when the current network, or with none connected
        // either network, has privacy disabled.
        return flags | 4;
    }

    /**
     * Unlike isAllowed, screenOff is not checked here.
     */
    public synchronized boolean isNetworkAllowed(NetworkType network) {
        return this.boostActive && isNetworkEnabled(network);
    }

    /**
     * Always false when the feature is off, since mobile is then tied to wifi.
     */
    private boolean shouldRestrictMobile() {
        return this.featureEnabled && !isNetworkEnabled(NetworkType.Mobile);
    }

    public synchronized boolean isAllowed(NetworkType network) {
        return this.boostActive && this.screenOff && isNetworkEnabled(network);
    }

    public boolean isAnyAllowed() {
        return isAllowed(NetworkType.Any);
    }

    /**
     * Checks the connected network alone. With no network but a restricted mobile side,
     * isNetworkEnabled(null) yields false, so the result is false; with no network and no
     * restriction, both networks must be allowed.
     */
    public synchronized boolean isConnectedNow() {
        if (this.networkType != null || shouldRestrictMobile()) {
            return this.boostActive && isNetworkEnabled(this.networkType);
        }
        return isNetworkAllowed(NetworkType.Wifi) && isNetworkAllowed(NetworkType.Mobile);
    }

    /**
     * Same selection as isConnectedNow, but it also requires screenOff; updateState uses it for
     * the before and after comparison that drives code 2.
     */
    public synchronized boolean isCurrentActive() {
        if (this.networkType != null || shouldRestrictMobile()) {
            return this.boostActive && this.screenOff && isNetworkEnabled(this.networkType);
        }
        return isAllowed(NetworkType.Wifi) && isAllowed(NetworkType.Mobile);
    }

    /**
     * Null gives false and Any is true when either setting is on; the values are the cached
     * fields, not the stored settings.
     */
    public synchronized boolean isNetworkEnabled(NetworkType network) {
        if (network == null) {
            return false;
        }
        boolean wifi = this.wifiAllowed;
        boolean mobile = this.mobileAllowed;
        switch (network) {
            case Wifi:
                return wifi;
            case Mobile:
                return mobile;
            default:
                return wifi || mobile;
        }
    }

    public boolean isAnyEnabled() {
        return isNetworkEnabled(NetworkType.Any);
    }

    public boolean isTimelineAllowed(DataMode timelineMode) {
        return isAllowed(NetworkType.fromTimeline(timelineMode));
    }

    /**
     * Returns null for a missing or disconnected network. Mobile and WiMAX types map to Mobile and
     * every other connected type maps to Wifi.
     */
    private static NetworkType typeOf(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return null;
        }
        return NetworkStateMonitor.isMobileOrWimaxType(info.getType()) ? NetworkType.Mobile : NetworkType.Wifi;
    }

    /**
     * Holds RequestCounts per app key; processStats looks those keys up as package names.
     */
    public static class RequestStats {
        private final Map statsByApp;

        public RequestStats() {
            this(0);
        }

        public RequestStats(int capacity) {
            this.statsByApp = new HashMap(capacity);
        }

        /**
         * The first object for a key is stored as given, not copied, and later objects for the
         * same key are merged into it, so the caller's first instance keeps changing.
         */
        public void addStats(String appKey, RequestCounts stats) {
            RequestCounts existing = (RequestCounts) this.statsByApp.get(appKey);
            if (existing == null) {
                this.statsByApp.put(appKey, stats);
            } else {
                existing.mergeFrom(stats);
            }
        }

        public Map getStats() {
            return this.statsByApp;
        }

        /**
         * countsByType keys are request types, optionally with the 0x10000 background bit.
         * domainCounts holds, for the same keys, a map from host to count.
         */
        public static class RequestCounts {
            private final SparseArray countsByType = new SparseArray();
            // store domain counts here
            private final SparseArray domainCounts = new SparseArray();

            /**
             * Non-positive counts are ignored, so no key is ever created with a zero or negative
             * total.
             */
            private void addCount(int type, int count) {
                if (count > 0) {
                    this.countsByType.put(type, ((Integer) this.countsByType.get(type, 0)) + count);
                }
            }

            /**
             * The domain passes through UrlUtils.getHost; when that yields null the domain is
             * dropped, although add has already counted it under its type.
             */
            private void addDomainCount(int type, String domain, int count) {
                if (count > 0) {
                    String normalized = UrlUtils.getHost(domain);
                    if (normalized != null) {
                        Map perType = (Map) this.domainCounts.get(type);
                        if (perType == null) {
                            perType = new HashMap();
                            this.domainCounts.put(type, perType);
                        }
                        Integer existing = (Integer) perType.get(normalized);
                        if (existing != null) {
                            perType.put(normalized, Integer.valueOf(existing + count));
                        } else {
                            perType.put(normalized, Integer.valueOf(count));
                        }
                    }
                }
            }

            /**
             * Example: add(5, 3, url) followed by add(5, 2, url) for the same host leaves 5 under
             * type 5 and 5 for that host.
             */
            public void add(int type, int count, String domain) {
                addCount(type, count);
                addDomainCount(type, domain, count);
            }

            /**
             * Domains from the other object pass through getHost again, and its non-positive
             * counts are skipped, just as in add.
             */
            public void mergeFrom(RequestCounts other) {
                for (int i = 0; i < other.countsByType.size(); i++) {
                    addCount(other.countsByType.keyAt(i), ((Integer) other.countsByType.valueAt(i)).intValue());
                }
                for (int j = 0; j < other.domainCounts.size(); j++) {
                    int type = other.domainCounts.keyAt(j);
                    Map domains = (Map) other.domainCounts.valueAt(j);
                    for (Object entry : domains.entrySet()) {
                        Map.Entry fixedEntry = (Map.Entry) entry;
                        addDomainCount(type,
                                (String) fixedEntry.getKey(),
                                ((Integer) fixedEntry.getValue()).intValue());
                    }
                }
            }

            /**
             * The index runs from 0 to size()-1 and uses the same order as typeAt.
             */
            public int countAt(int idx) {
                return ((Integer) this.countsByType.valueAt(idx)).intValue();
            }

            /**
             * Adds the foreground and background keys for a type. Example: {5: 2, 0x10005: 3}
             * gives totalFor(5) = 5.
             */
            public int totalFor(int type) {
                return (((Integer) this.countsByType.get(type, 0)).intValue())
                        + (((Integer) this.countsByType.get(type | 0x10000, 0)).intValue());
            }

            /**
             * Returns null when no domain was recorded for the key; otherwise the stored map
             * itself.
             */
            public Map domainsFor(int type) { return (Map) this.domainCounts.get(type); }

            public int size() { return this.countsByType.size(); }

            public int typeAt(int idx) { return this.countsByType.keyAt(idx); }
        }
    }

    /** The bits of getFlags by the reason each gives for privacy being off. */
    public static class StateFlags {
        public final boolean privacyOff;
        public final boolean screenOff;
        public final boolean noNetwork;
        public final boolean noWifi;
        public final boolean noMobile;
        public final boolean restricted;
        public final boolean anyFlag;

        StateFlags(int flags) {
            this.privacyOff = BitUtils.hasFlag(flags, 1);
            this.screenOff = BitUtils.hasFlag(flags, 2);
            this.noNetwork = BitUtils.hasFlag(flags, 4);
            this.noWifi = BitUtils.hasFlag(flags, 8);
            this.noMobile = BitUtils.hasFlag(flags, 16);
            this.restricted = BitUtils.hasFlag(flags, 32);
            // Set for any nonzero value, including bits that none of the named fields decode.
            this.anyFlag = flags != 0;
        }

        public static StateFlags fromBits(int flags) {
            return new StateFlags(flags);
        }
    }

    /**
     * Null gives false without taking the lock.
     */
    public boolean unregisterTask(TimedTask listener) {
        if (listener != null) {
            synchronized (this.listenerLock) {
                return this.listeners.unregister(listener);
            }
        }
        return false;
    }

    /**
     * Wraps the listener in a StateMessage so that dispatcher codes become callback calls.
     */
    public void addListener(StateListener listener) {
        this.dispatcher.addListener(new StateMessage(listener));
    }

    /**
     * With the feature on, enabling touches wifi alone. Disabling, or any call with the feature
     * off, targets Any so that both networks change together.
     */
    public void setWifiPrivacy(boolean enabled) {
        setPrivacy((enabled && this.featureEnabled) ? NetworkType.Wifi : NetworkType.Any, enabled);
    }

    /**
     * Keeps per-uid sets of reduced domains so that only the first sighting of a domain within a
     * time window gets its own entry type.
     */
    private static class DomainCache {
        private final SparseArray caches =
                new SparseArray();

        private UidEntry getCache(int uid) {
            UidEntry entry = (UidEntry) this.caches.get(uid);
            if (entry == null) {
                entry = new UidEntry(uid);
                this.caches.put(uid, entry);
            }
            return entry;
        }

        /**
         * Types 5 and 9 use the secondary set and give 13 for a new domain; types 6 and 10 use the
         * primary set and give 14. Every other type, a repeat domain or a domain that cannot be
         * reduced gives 17, which processStats treats as no separate entry.
         */
        public int classify(int uid, int type, String domain) {
            switch (type) {
                case 5:
                    return getCache(uid).addDomain(domain, false)
                            ? 13 : 17;
                case 6:
                case 10:
                    return getCache(uid).addDomain(domain, true)
                            ? 14 : 17;
                case 9:
                    return getCache(uid).addDomain(domain, false)
                            ? 13 : 17;
                default:
                    return 17;
            }
        }

        /**
         * Called once per app per processStats pass, before any classify call for that uid.
         */
        public void update(int uid, boolean isActive) {
            getCache(uid).refreshWindow(isActive);
        }

        /**
         * lastRefresh stays 0 until the first refresh, so the first call never clears the sets.
         */
        private static class UidEntry {
            private final int uid;
            private final String appName;
            private long lastRefresh;
            private boolean initialized;
            private final Set primaryDomains = new HashSet();
            private final Set secondaryDomains = new HashSet();

            public UidEntry(int uid) {
                this.uid = uid;
                this.appName = AppManager.getInstance(BoostApplication.getAppContext()).getAppName(uid);
            }

            // Reduces a host to its last two labels
            private static String normalizeDomain(String value) {
                String domain = UrlUtils.getHost(value);
                if (domain == null) {
                    return null;
                }
                domain = domain.toLowerCase(Locale.US);
                int lastDot = domain.lastIndexOf('.', domain.length() - 2);
                if (lastDot == -1) {
                    return null;
                }
                int prevDot = domain.lastIndexOf('.', lastDot - 2);
                if (prevDot == -1) {
                    return domain;
                }
                return domain.substring(prevDot + 1);
            }

            /**
             * True only when the reduced domain was not already in the chosen set.
             */
            public boolean addDomain(String value, boolean primary) {
                String name = normalizeDomain(value);
                if (name == null) {
                    return false;
                }
                Set target = primary ? this.primaryDomains : this.secondaryDomains;
                return target.add(name);
            }

            /**
             * The window is 300000 ms until the first foreground refresh while the app is in the
             * background, and 420000 ms after that.
             */
            public void refreshWindow(boolean foreground) {
                long window = !this.initialized && !foreground
                        ? 300000L
                        : 420000L;
                long now = SystemClock.elapsedRealtime();
                // lastRefresh is updated on every call, so the window measures the gap between
                // calls, not the age of the sets. Example: initialized, last call at 1000 and now
                // 421000 clears both sets.
                if (this.lastRefresh > 0 && now >= this.lastRefresh + window) {
                    this.primaryDomains.clear();
                    this.secondaryDomains.clear();
                    // A call that clears the sets can never mark the entry as initialized.
                    foreground = false;
                }
                this.lastRefresh = now;
                if (!this.initialized && foreground) {
                    this.initialized = true;
                }
            }
        }
    }

    /**
     * Each callback pairs with one code that updateState posts: 2 active, 0 and 1 the settings, 3
     * and 4 the allowed states, 5 update.
     */
    public interface StateListener {
        void onActiveChanged(boolean z);

        void onWifiChanged(boolean z);

        void onMobileChanged(boolean z);

        void onWifiConnectedChanged(boolean z);

        void onMobileConnectedChanged(boolean z);

        void onUpdated();
    }

    public enum NetworkType {
        Any,
        Mobile,
        Wifi;

        /**
         * Any DataMode other than Mobile and Wifi maps to Any.
         */
        public static NetworkType fromTimeline(DataMode mode) {
            if (mode == DataMode.Mobile) {
                return Mobile;
            }
            if (mode == DataMode.Wifi) {
                return Wifi;
            }
            return Any;
        }

        public boolean isAny() {
            return this == Any;
        }

        public boolean isMobile() {
            return this == Mobile;
        }

        public boolean isWifi() {
            return this == Wifi;
        }
    }

    /**
     * Payloads are Booleans for codes 0 to 4; code 5 carries none.
     */
    private static class StateMessage extends MessageTask {

        public StateMessage(StateListener listener) {
            super(listener);
        }

        @Override
        protected boolean onMessage(int type, int extra, int x, Object payload) {
            // Unknown codes are ignored but still return true.
            switch (extra) {
                case 0:
                    ((StateListener) getListener()).onWifiChanged(((Boolean) payload).booleanValue());
                    break;
                case 1:
                    ((StateListener) getListener()).onMobileChanged(((Boolean) payload).booleanValue());
                    break;
                case 2:
                    ((StateListener) getListener()).onActiveChanged(((Boolean) payload).booleanValue());
                    break;
                case 3:
                    ((StateListener) getListener()).onWifiConnectedChanged(((Boolean) payload).booleanValue());
                    break;
                case 4:
                    ((StateListener) getListener()).onMobileConnectedChanged(((Boolean) payload).booleanValue());
                    break;
                case 5:
                    ((StateListener) getListener()).onUpdated();
                    break;
            }
            return true;
        }
    }

    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    public static abstract class StateAdapter implements StateListener {
        @Override
        public void onActiveChanged(boolean active) {}

        @Override
        public void onMobileChanged(boolean enabled) {}

        @Override
        public void onMobileConnectedChanged(boolean connected) {}

        @Override
        public void onUpdated() {}

        @Override
        public void onWifiChanged(boolean enabled) {}

        @Override
        public void onWifiConnectedChanged(boolean connected) {}
    }

    /**
     * The boost timer, the VPN state controller and connectivity listeners all call updateState,
     * which reads every input afresh, so the source of the change does not matter.
     */
    private final BaseTimer.TimerListener boostListener = new BaseTimer.TimerListener() {
        @Override
        public void onTimerChanged(BaseTimer timer) {
            updateState();
        }
    };
    private VpnStateController.StateListener screenListener = new VpnStateController.StateListener() {
        @Override
        public void onStateChanged() {
            updateState();
        }
    };
    private final ConnectivityMonitor.NetworkListener connectivityListener =
            new ConnectivityMonitor.NetworkListener() {
                @Override
                public void onNetworkChanged(NetworkInfo info) {
                    updateState();
                }
            };

    /**
     * Returns null when the list is empty, so a flush after an earlier drain does no query.
     */
    private List drainPending() {
        synchronized (this.queueLock) {
            if (this.pending.size() == 0) {
                return null;
            }
            List drained = this.pending;
            this.pending = new ArrayList();
            return drained;
        }
    }

    public void refresh() {
        updateState();
    }

    /**
     * Same creation as init, and it also returns the instance; the engine is bound straight after
     * construction, under the class lock.
     */
    public static synchronized WebConnectionManager ensureInstance(Context context) {
        if (instance == null) {
            instance = new WebConnectionManager(context);
            instance.bindEngine(context);
        }
        return instance;
    }

    /**
     * The builder is registered for later updates only when a queue is given, and it is returned
     * before the query runs. The second argument to execute is true exactly when there is no
     * queue.
     */
    public UidTrafficStore requestBool(final TimeSpan span, final TrafficFilter filter,
            final HandlerQueue queue) {
        Preconditions.check(span != null);
        final UidTrafficStore builder = new UidTrafficStore(span, filter);
        if (queue != null) {
            synchronized (this.listenerLock) {
                this.listeners.register(builder, queue);
            }
        }
        this.engine.execute(new Runnable() {
            @Override
            public void run() {
                // An interrupted engine thread skips the query and leaves the builder unfilled.
                if (!Thread.currentThread().isInterrupted()) {
                    builder.takeStatsFrom(WebConnectionManager.this.engine.queryStats(span, filter));
                }
            }
        }, queue == null);
        return builder;
    }

    /**
     * Same flow as requestBool, but the result is filled from queryDetails.
     */
    public IntResult requestInt(final TimeSpan span, final TrafficFilter filter,
            final HandlerQueue queue) {
        Preconditions.check(span != null);
        final IntResult result = new IntResult(span, filter);
        if (queue != null) {
            synchronized (this.listenerLock) {
                this.listeners.register(result, queue);
            }
        }
        this.engine.execute(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    result.takeFrom(WebConnectionManager.this.engine.queryDetails(span, filter));
                }
            }
        }, queue == null);
        return result;
    }

    /**
     * Same flow as requestBool, but the result is filled from queryTotals.
     */
    public SnapshotCache requestList(final TimeSpan span, final TrafficFilter filter,
            final HandlerQueue queue) {
        Preconditions.check(span != null);
        final SnapshotCache result = new SnapshotCache(span, filter);
        if (queue != null) {
            synchronized (this.listenerLock) {
                this.listeners.register(result, queue);
            }
        }
        this.engine.execute(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    result.takeFrom(WebConnectionManager.this.engine.queryTotals(span, filter));
                }
            }
        }, queue == null);
        return result;
    }

    /**
     * Forwards the snapshot to all registered timed tasks under listenerLock.
     */
    public void notifyEvent(NetworkState.NetworkSnapshot event) {
        synchronized (this.listenerLock) {
            this.listeners.notifyEvent(event);
        }
    }

    private void bindEngine(Context context) {
        this.engine = WebUsageManager.getInstance(context);
    }

    /**
     * Ends with updateState, so any change since construction or since stop is reported at once;
     * connectivity callbacks arrive on the main looper.
     */
    public void start() {
        BoostTimerManager.getInstance().getTimer().addListener(this.boostListener);
        Context context = this.appContext;
        VpnStateController.getInstance(context).addListener(this.screenListener);
        this.connectivity.addListenerOn(this.connectivityListener, Looper.getMainLooper());
        updateState();
    }

    /**
     * Removes the listeners in the reverse order of start; after this the cached state is frozen
     * until refresh or setPrivacy is called.
     */
    public void stop() {
        this.connectivity.removeListener(this.connectivityListener);
        Context context = this.appContext;
        VpnStateController.getInstance(context).removeListener(this.screenListener);
        BoostTimerManager.getInstance().getTimer().removeListener(this.boostListener);
    }

    /**
     * Does nothing when an instance already exists.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new WebConnectionManager(context);
            instance.bindEngine(context);
        }
    }

    /**
     * Requires init or ensureInstance to have run first.
     */
    public static synchronized WebConnectionManager getInstance() {
        Preconditions.check(instance != null);
        return instance;
    }

    /**
     * Does nothing while the timer is disabled. When the level is off it applies the Optimal
     * refill mode; otherwise it starts the notification action activity.
     */
    public void startBoost() {
        if (BoostTimerManager.getInstance().getTimer().isEnabled()) {
            if (BoostTimerManager.getInstance().getTimer().isLevelOff()) {
                BoostTimerManager.getInstance().getTimer().applyMode(BaseTimer.RefillMode.Optimal);
                return;
            }
            Context context = this.appContext;
            this.appContext.startActivity(BoostNotificationManager.getActionIntent20(context));
        }
    }

    public void removeListener(StateListener listener) {
        this.dispatcher.removeListener(listener);
    }

    /**
     * A null network is ignored. Every change also ends with updateState, which posts any
     * resulting events.
     */
    public void setPrivacy(NetworkType network, boolean enabled) {
        if (network == null) {
            return;
        }
        // The whole call is skipped on a restricted build, or when enabling on an unsupported
        // device; disabling is still allowed there.
        if (!BoostManager.isRestricted() && (!enabled || DeviceCapabilities.isSupported())) {
            // Enabling becomes disabling while VpnMonitor reports an active VPN.
            if (enabled && VpnMonitor.getInstance(this.appContext).isActive()) {
                enabled = false;
            }
            // Reduces to: disabling wifi or Any while the timer is enabled and its level is not
            // off refreshes the timer.
            if (!(enabled || !(network.isAny() || network.isWifi()) || BoostTimerManager.getInstance().getTimer().isLevelOff() || !BoostTimerManager.getInstance().getTimer().isEnabled())) {
                BoostTimerManager.getInstance().getTimer().refreshTimer();
            }
            if (network.isWifi() || network.isAny()) {
                this.privacySettings.stealthModeWifiEnabled.setValue(enabled);
            }
            // Mobile is only switched on when wifi is already on. Example: setPrivacy(Mobile,
            // true) with wifi off changes no setting, while Any sets wifi first, so mobile
            // follows.
            if ((network.isMobile() || network.isAny()) && (!enabled || this.privacySettings.stealthModeWifiEnabled.getValue())) {
                this.privacySettings.stealthModeMobileEnabled.setValue(enabled);
            }
            updateState();
        }
    }

    /**
     * Walks every app key and every counted type and enqueues entries. Types 11 and 12 are always
     * skipped, and 5 and 6 are skipped for web apps. Web-app counts are kept only when that app is
     * the active one and its background flag matches.
     */
    public void processStats(RequestStats stats) {
        Set foregroundUids = ForegroundAppMonitor.getInstance(this.appContext).getActivePackages(3);
        for (Map.Entry entry : (Set<Map.Entry>) stats.getStats().entrySet()) {
            String key = (String) entry.getKey();
            // Empty keys, unknown packages and disabled web apps are skipped.
            if (UrlUtils.isEmpty(key)) {
                continue;
            }
            AppManager.AppInfo app = this.appManager.findAppByPackage(key, 3);
            if (app == null) {
                continue;
            }
            WebAppManager.WebAppEntry webApp = app.getWebAppEntry();
            if (webApp != null && webApp.config.isDisabled()) {
                continue;
            }
            ActiveWebApp activeApp = WebAppManager.getActiveWebApp();
            int uid = app.getId();
            boolean foreground;
            // An app without a uid is never foreground.
            if (!AppManager.isNoUid(uid) && foregroundUids.contains(uid)) {
                foreground = true;
            } else {
                foreground = false;
            }
            // When the app may not run in the background, its background counts are treated as
            // foreground and lose the 0x10000 bit.
            boolean backgroundAllowed = app.allowsBackground() && !UiUtils.isBackgroundRestricted(app);
            RequestStats.RequestCounts counts = (RequestStats.RequestCounts) entry.getValue();
            boolean cacheUpdated = false;
            for (int i = 0; i < counts.size(); i++) {
                int count = counts.countAt(i);
                if (count > 0) {
                    int flags = counts.typeAt(i);
                    int type = flags & ~0x10000;
                    int backgroundFlag = flags & 0x10000;
                    boolean background = (flags & 0x10000) != 0;
                    if (background && !backgroundAllowed) {
                        background = false;
                        backgroundFlag = 0;
                    }
                    // The condition drops types 11 and 12 for all apps, and types 5 and 6 for web
                    // apps.
                    if (type != 12 && type != 11 && (webApp == null || type != 5 && type != 6)) {
                        if (webApp != null) {
                            if (activeApp == null) {
                                continue;
                            }
                            // Web-app counts are kept only for the active web app, and only when
                            // background matches its state.
                            if (!UrlUtils.areEqual(webApp.config.id, activeApp.appId) || background != activeApp.isBackground()) {
                                continue;
                            }
                        }
                        // Background ad and tracker requests are dropped, and so are content
                        // requests when the app is a browser.
                        if (background) {
                            if (BlockingEntry.isAdType(type) || BlockingEntry.isTrackerType(type) || BlockingEntry.isContentType(type) && app.isBrowser()) {
                                continue;
                            }
                        } else if (BlockingEntry.isBackgroundType(type)) {
                            // In the foreground, background-only types are mapped to their
                            // foreground type before they are classified and queued.
                            type = BlockingEntry.toForegroundType(type);
                        }
                        // The domain cache is refreshed at most once per app per call, before its
                        // first classify.
                        if (webApp == null) {
                            if (!cacheUpdated) {
                                this.domainCache.update(uid, foreground);
                                cacheUpdated = true;
                            }
                            // Looks domains up by the original key, with any background bit, while
                            // classify gets the possibly converted type.
                            Map domains = counts.domainsFor(flags);
                            if (domains != null) {
                                for (String domain : (Set<String>) domains.keySet()) {
                                    if (count <= 0) {
                                        break;
                                    }
                                    // Each new domain takes one unit of the count as its own
                                    // entry. Example: count 3 with one new and one repeat domain
                                    // gives one entry of type 13 and then 2 under the base type.
                                    int domainType = this.domainCache.classify(uid, type, domain);
                                    if (domainType != 17) {
                                        enqueue(uid, domainType, 1, backgroundFlag, foreground);
                                        count--;
                                    }
                                }
                            }
                        }
                        // Nothing is enqueued when new domains used up the whole count.
                        if (count > 0) {
                            enqueue(uid, type, count, backgroundFlag, foreground);
                        }
                    }
                }
            }
        }
    }
}
