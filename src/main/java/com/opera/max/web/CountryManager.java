/*
 * Keeps the list of selectable countries as CountryFlag values keyed by id, the user's chosen
 * country and a server-reported country per VPN type, persisting them in a private
 * SharedPreferences file and firing registered CountryListeners when something visible changes. A
 * nested UpdateScheduler runs one background fetch at a time that downloads the country config and
 * any missing flag images into a FileCache. On the main thread it diffs the result against the
 * current map, evicts flag files no longer referenced, then saves and notifies. A nested monitor
 * tracks connection events for the current VPN plan and host and moves into or out of a failing
 * state, which shows or cancels notifications. start() and stop() register and unregister every
 * listener and resume or pause the loader, and the manager is a lazily created singleton.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Strings;
import app.seldevo.PlanKey;
import app.seldevo.VpnManager;
import app.seldevo.VpnStateHolder;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.FeatureFlags.Edition;
import com.opera.max.util.FileCache;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.PngResizer;
import com.opera.max.util.Preconditions;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.UpdateScheduler;
import com.opera.max.util.TimerFactory;
import com.opera.max.util.TimerRegistry;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnServiceHolder;
import com.opera.max.vpn.VpnType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountryManager {
    /**
     * Maps a VpnType to the country id reported for it; written by the static setSpdyCountry from
     * any thread and read by updateSpdyCountry, so every access synchronizes on the map itself.
     */
    private static final Map countryByCluster = new HashMap();
    private static CountryManager instance;
    /**
     * True between start() and stop(); both return early on a repeated call, so listeners are
     * never registered twice.
     */
    private boolean active;
    private final WebConnectionManager.StateAdapter networkListener;
    /**
     * Whether serverListener is registered and the loader resumed; updateServerListener keeps this
     * in step with active.
     */
    private boolean listening;
    private final CountryLoader loader = new CountryLoader();
    private final ServerConnection.ConnectionListener serverListener;
    private final CountryConnectionMonitor monitor;
    private final PlanManager.PlanListener vpnListener;
    private final VpnManager.PlanListener vpnStateListener;
    private final ClientConfiguration.ConfigListener cacheListener;

    /**
     * At most one fetch task exists at a time; fetchTask is cleared in onPostExecute or
     * cancelFetch, and until then requestStatus attaches its callbacks to that running task.
     */
    private class CountryLoader extends UpdateScheduler {
        private CountryFetchTask fetchTask;

        public CountryLoader() {
            super("com.samsung.max.countries");
        }

        @Override
        protected void startFetch() {
            // A startFetch while a task is still in flight is ignored, so repeated refresh
            // requests share one download.
            if (fetchTask == null) {
                fetchTask = new CountryFetchTask();
                fetchTask.execute(new Void[0]);
            }
        }

        @Override
        protected void cancelFetch() {
            if (fetchTask != null) {
                // cancel(true) interrupts the background thread, including the sleep in
                // doInBackground; a cancelled AsyncTask delivers onCancelled instead of
                // onPostExecute, so this task's queued status callbacks are not fired.
                fetchTask.cancel(true);
                fetchTask = null;
            }
        }

        /**
         * Either a success holding the server target, the country map and the delay for the
         * scheduler, or a failure holding only the exception; error is null exactly in the success
         * form.
         */
        class FetchResult {
            final ServerConnection.ConnectionTarget config;
            final Map countries;
            final Exception error;
            final long delay;

            FetchResult(ServerConnection.ConnectionTarget config, Map countries, long delay) {
                this.config = config;
                this.countries = countries;
                this.error = null;
                this.delay = delay;
            }

            FetchResult(Exception error) {
                this.config = null;
                this.countries = null;
                this.error = error;
                this.delay = 0L;
            }
        }

        class CountryFetchTask extends AsyncTask {
            /**
             * Status listeners that asked while this task was running; all are fired once in
             * onPostExecute whether the fetch succeeded or not.
             */
            private final TimerRegistry callbackQueue = new TimerRegistry();
            /**
             * Volatile because fetchCountries writes it on the background thread when the fetch
             * fails and onPostExecute reads it on the main thread.
             */
            private volatile ServerConnection.ConnectionInfo serverConfig;
            /**
             * Elapsed-realtime ms of the latest addCallback, guarded by lock together with
             * callbackQueue.
             */
            private long lastFetchTime;
            private final Object lock = new Object();

            CountryFetchTask() {
            }

            /**
             * Called on the main thread through requestStatus while doInBackground may be reading
             * the same state, hence the lock.
             */
            void addCallback(StatusListener statusListener) {
                synchronized (lock) {
                    callbackQueue.add(new StatusListenerNotifier(statusListener));
                    lastFetchTime = currentTime();
                }
            }

            private long currentTime() {
                return SystemClock.elapsedRealtime();
            }

            // While status callbacks are pending, the result is held back until 1.5 s after the last request.
            private long getRemainingDelay() {
                synchronized (lock) {
                    if (!callbackQueue.isEmpty()) {
                        // Example: last request at 10,000 ms and now 10,600 gives a wait of 900
                        // ms; at 12,000 it is already past 11,500, so 0.
                        long minDelay = lastFetchTime + 1500L;
                        long currentTime = currentTime();
                        return (minDelay > currentTime) ? (minDelay - currentTime) : 0L;
                    }
                }
                return 0L;
            }

            /**
             * The wait is measured after the fetch, so a fetch that took longer than the window
             * adds no sleep; an interrupt from cancel(true) only ends the sleep early and the
             * result is still returned.
             */
            protected FetchResult doInBackground(Void... voids) {
                FetchResult result = fetchCountries();
                long delay = getRemainingDelay();
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ignored) {
                    }
                }
                return result;
            }

            /**
             * Runs on the main thread. The loader field is cleared first so it no longer points at
             * this finished task, and status callbacks fire before the scheduler is told the
             * outcome.
             */
            protected void onPostExecute(FetchResult result) {
                loader.fetchTask = null;
                boolean changed = false;
                callbackQueue.fireAll();
                // A failure passes its exception with delay 0; a null result counts as no error
                // with delay 0. The result is applied only when onFetchFinished returns true.
                if (loader.onFetchFinished((result != null) ? result.error : null, (result != null && result.error == null) ? result.delay : 0L)) {
                    boolean configChanged = false;
                    if (result != null) {
                        ServerConnection.ConnectionInfo cachedResponse = serverConfig;
                        // A received target is always saved; configChanged is true when nothing
                        // was saved before or it differs, and checkServerConfig then reloads if
                        // the live connection target differs from it.
                        if (result.config != null) {
                            ServerConnection.ConnectionTarget savedConfig = ServerConnection.ConnectionTarget.load(getPrefs(), "server_config");
                            configChanged = savedConfig == null || !result.config.matches(savedConfig);
                            SharedPreferences.Editor editor = getPrefs().edit();
                            result.config.save(editor, "server_config");
                            editor.apply();
                            checkServerConfig();
                        } else if (cachedResponse != null && !new ServerConnection.ConnectionTarget().matches(cachedResponse.target)) {
                            loader.reload();
                        }
                    }
                    Map countries = (result != null) ? result.countries : null;
                    if (countries != null) {
                        // With equal sizes, every old id also being present in the new map means
                        // the key sets are equal, so checking only the old keys plus isSameAs is
                        // enough to detect any change.
                        boolean countriesChanged = (CountryManager.this.countries.size() != countries.size());
                        if (!countriesChanged) {
                            Iterator iterator = CountryManager.this.countries.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                CountryFlag newFlag = (CountryFlag) countries.get(key);
                                if (newFlag == null || !((CountryFlag) CountryManager.this.countries.get(key)).isSameAs(newFlag)) {
                                    countriesChanged = true;
                                    break;
                                }
                            }
                        }
                        if (countriesChanged) {
                            // Collects flag URLs used by old countries but by none of the new
                            // ones; their cached files are evicted. Example: old {A→u1, B→u2}, new
                            // {A→u1, C→u3} leaves only u2 to remove.
                            Set removedClusters = new HashSet(CountryManager.this.countries.size());
                            for (CountryFlag flag : (Collection<CountryFlag>) CountryManager.this.countries.values()) {
                                if (!StringUtils.isEmpty(flag.flagUrl)) {
                                    removedClusters.add(flag.flagUrl);
                                }
                            }
                            for (CountryFlag flag : (Collection<CountryFlag>) countries.values()) {
                                if (!StringUtils.isEmpty(flag.flagUrl)) {
                                    removedClusters.remove(flag.flagUrl);
                                }
                            }
                            if (!removedClusters.isEmpty() && flagCache != null) {
                                for (String cluster : (Set<String>) removedClusters) {
                                    flagCache.remove(cluster);
                                }
                            }
                            // applyFetchedCountries already saves and notifies, so changed records
                            // that listeners have heard about this fetch.
                            applyFetchedCountries(countries);
                            changed = true;
                        }
                    }
                    // A changed server target with an identical country list still notifies
                    // listeners once.
                    if (configChanged && !changed) {
                        notifyChanged();
                        changed = true;
                    }
                    // Passing !changed lets updateSpdyCountry notify only when nothing was
                    // notified yet in this pass, so listeners are not fired twice.
                    updateSpdyCountry(!changed);
                }
            }

            /**
             * Runs on the background thread; any exception from parsing or downloading is turned
             * into a failure result instead of escaping the task.
             */
            private FetchResult fetchCountries() {
                String configValue = null;
                AppSettings settings = AppSettings.peekInstance();
                if (settings != null) {
                    // The stored ETag is read first so it can be restored if the fetch throws
                    // after changing it.
                    configValue = settings.countryEtag.getValue();
                }
                try {
                    CountrySelectorConfigParser parser = new CountrySelectorConfigParser();
                    CountrySelectorConfigParser.ConfigResult configResult = parser.fetchConfig();
                    Map countries = configResult.countries;
                    if (countries != null) {
                        countries = resolveFlags(countries);
                        // When a flag download failed and its file is still missing, the stored
                        // ETag is cleared so the next fetch starts without the old tag.
                        if (flagCache != null && settings != null && anyPendingFlag(countries.values())) {
                            settings.countryEtag.setValue("");
                        }
                    }
                    // The config timestamp becomes the delay handed to onFetchFinished.
                    return new FetchResult(configResult.body, countries, configResult.timestamp);
                } catch (Exception e) {
                    // Restores the ETag read before the fetch and records the last server
                    // response, which onPostExecute compares with the live connection target.
                    if (settings != null) {
                        settings.countryEtag.setValue(configValue);
                    }
                    serverConfig = TurboClient.getInstance().getLastResponse();
                    return new FetchResult(e);
                }
            }

            // Downloads missing flag images; countries sharing a flag URL reuse the same file.
            private Map resolveFlags(Map countries) {
                // newList keeps the flags in map iteration order; pathCache remembers, for this
                // call only, the absolute path already downloaded for each flag URL.
                List<CountryFlag> newList = new ArrayList<>(countries.size());
                Map pathCache = new HashMap(countries.size());
                Resources resources = BoostApplication.getAppContext().getResources();
                int maxSize = resources.getDimensionPixelSize(Dimens.countryFlagSize);
                PngResizer sizer = new PngResizer(maxSize, maxSize);
                for (CountryFlag flag : (Collection<CountryFlag>) countries.values()) {
                    // Only flags with a URL but no local file are downloaded, and only when a flag
                    // cache exists; all others pass through unchanged.
                    if (flagCache != null && CountryManager.hasPendingFlag(flag)) {
                        String path = (String) pathCache.get(flag.flagUrl);
                        if (path != null) {
                            newList.add(new CountryFlag(flag, path));
                        } else {
                            // Downloads through the cache, passing a PngResizer built with the
                            // flag-size dimension for both sides; a non-null error leaves the flag
                            // pending.
                            FileCache.CacheEntry result = flagCache.get(flag.flagUrl, sizer);
                            if (result.error == null) {
                                File file = result.file;
                                Preconditions.check(file != null);
                                path = file.getAbsolutePath();
                                pathCache.put(flag.flagUrl, path);
                                // Earlier entries with the same URL whose download failed get the
                                // new path too. Example: A and B share URL u, A's download fails
                                // and is added unchanged, B's succeeds, so A's entry is replaced
                                // with B's path.
                                for (int i = 0; i < newList.size(); i++) {
                                    CountryFlag existing = newList.get(i);
                                    if (CountryManager.hasPendingFlag(existing) && StringUtils.equals(existing.flagUrl, flag.flagUrl)) {
                                        newList.set(i, new CountryFlag(existing, path));
                                    }
                                }
                                newList.add(new CountryFlag(flag, path));
                            } else {
                                // A failed download keeps the flag as it was, so anyPendingFlag
                                // still reports it and a later refreshFlags can retry.
                                newList.add(flag);
                            }
                        }
                    } else {
                        newList.add(flag);
                    }
                }
                // Re-keyed by flag id; if two flags share an id, the one later in newList wins.
                Map result = new HashMap(newList.size());
                for (CountryFlag flag : newList) {
                    result.put(flag.id, flag);
                }
                return result;
            }

            /**
             * Bridges the raw AsyncTask signatures to the typed doInBackground and onPostExecute
             * above.
             */
            @Override
            protected Object doInBackground(Object[] voids) {
                return doInBackground((Void[]) voids);
            }

            @Override
            protected void onPostExecute(Object o) {
                onPostExecute((FetchResult) o);
            }
        }
    }

    /**
     * Fired through changeNotifier whenever the country list, selection, server country or failing
     * state changes.
     */
    public interface CountryListener {
        void onCountryChanged();
    }

    /**
     * Fired once, on the main thread, when the fetch task it was attached to by requestStatus
     * completes.
     */
    public interface StatusListener {
        void onStatusChanged();
    }

    /**
     * Tracks the plan key and host prefix of the current VPN connection and decides whether
     * connections for them are failing; it does nothing until start() and resets everything on
     * stop().
     */
    static class CountryConnectionMonitor {
        /**
         * Thresholds used below: bucketMs, windowMs, minCount, minSpanMs and failureTimeoutMs;
         * null while stopped.
         */
        private AdTiming.Config retryConfig;
        /**
         * Start times, in elapsed-realtime ms, of the buckets that saw a failed connection; being
         * a set, it holds at most one entry per bucket.
         */
        private final Set timestamps = new HashSet();
        private boolean enabled;
        private PlanKey country;
        /**
         * The part of the current VPN host before its first '.', or null.
         */
        private String countryPrefix;
        private boolean failing;
        /**
         * Started with failureTimeoutMs when failing begins and cancelled when it ends;
         * uptimeCallback runs if it expires.
         */
        private final TimerFactory.TimerHolder uptimeTracker = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
        private final TimerFactory.TimerCallback uptimeCallback = new CacheClearCallback();

        CountryConnectionMonitor() {
            // Clears any error notification still showing from before this monitor existed.
            cancelErrorNotification();
        }

        public static void resetState() {
            clearNotifications();
        }

        static void cancelDisconnectNotification() {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.cancelTagged(null, 41);
        }

        static void cancelErrorNotification() {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.cancelTagged(null, 40);
        }

        /**
         * The current country is read before resetCountry clears the selection, so the disconnect
         * notification still names it; resetCountry then also reloads the country list.
         */
        private static void clearNotifications() {
            cancelErrorNotification();
            CountryFlag currentCountry = CountryManager.getInstance().getCurrentCountry();
            if (currentCountry != null) {
                showDisconnectNotification(currentCountry, false);
            }
            CountryManager.getInstance().resetCountry();
        }

        // Counts failed connections per time bucket; enough failures spread over a long enough span mark the country as failing.
        private boolean onConnectionEvent(String countryId, String cluster, int flags) {
            boolean changed = updateCountry();
            if (enabled && retryConfig != null && retryConfig.enabled && countryPrefix != null &&
                    country != null && countryId.startsWith(countryPrefix) &&
                    PlanKey.isSameKey(country, new PlanKey(VpnType.fromHost(countryId), cluster))) {
                if (BitUtils.hasFlag(flags, 32)) {
                    timestamps.clear();
                    changed |= setFailing(false);
                } else if (!failing && (BitUtils.hasFlag(flags, 64) || BitUtils.hasFlag(flags, 128)) &&
                        ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).isConnected()) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // Rounds the time down to its bucket. Example: bucketMs 60,000 and now
                    // 1,025,000 give cutoff 25,000 and baseline 1,000,000; with windowMs 300,000
                    // the threshold is 700,000 and older buckets are dropped.
                    long cutoff = currentTime % retryConfig.bucketMs;
                    long baseline = currentTime - cutoff;
                    long threshold = baseline - retryConfig.windowMs;
                    // The oldest surviving bucket before the current one is added, or -1 when none
                    // survives.
                    long oldestTimestamp = -1L;
                    Iterator iterator = timestamps.iterator();
                    while (iterator.hasNext()) {
                        Long timestamp = (Long) iterator.next();
                        if (timestamp < threshold) {
                            iterator.remove();
                        } else if (oldestTimestamp == -1L) {
                            oldestTimestamp = timestamp;
                        } else {
                            oldestTimestamp = Math.min(timestamp, oldestTimestamp);
                        }
                    }
                    // A second failure in an already recorded bucket changes nothing.
                    if (!timestamps.add(baseline)) {
                        return changed;
                    }
                    int count = timestamps.size();
                    // The count includes the new bucket. Example: minCount 3 and minSpanMs 120,000
                    // with buckets 880,000, 940,000 and 1,000,000 give count 3 and span 120,000,
                    // so the country is marked failing.
                    if (count >= retryConfig.minCount && oldestTimestamp != -1L &&
                            baseline - oldestTimestamp >= retryConfig.minSpanMs) {
                        // History is cleared so counting starts over once failing ends.
                        timestamps.clear();
                        changed |= setFailing(true);
                    }
                }
            }
            return changed;
        }

        /**
         * Returns true only on a real transition: entering failing shows the error notification
         * and starts the timer, leaving cancels both.
         */
        private boolean setFailing(boolean value) {
            if (failing != value) {
                failing = value;
                if (value) {
                    CountryFlag currentCountry = CountryManager.getInstance().getCurrentCountry();
                    if (currentCountry != null) {
                        showErrorNotification(currentCountry, false);
                    }
                    if (retryConfig != null) {
                        uptimeTracker.start(retryConfig.failureTimeoutMs, uptimeCallback);
                    }
                } else {
                    cancelErrorNotification();
                    uptimeTracker.cancel();
                }
                return true;
            }
            return false;
        }

        /**
         * Logs the disconnect event with the flag id and posts notification id 41, the id
         * cancelDisconnectNotification removes, in the same group as the error one; one
         * PendingIntent serves both the tap and the action button.
         */
        private static void showDisconnectNotification(CountryFlag flag, boolean areNotificationsSuppressed) {
            Analytics.create(AnalyticsEvent.COUNTRY_DC_DISCONNECTED)
                    .put(AnalyticsParam.MODE, flag.id)
                    .send();
            Context context = BoostApplication.getAppContext();
            int iconRes = Drawables.countryNotificationIcon;
            int iconSize = ActivityUtils.getLargeIconSize(context);
            Bitmap flagBitmap = UiUtils.drawableToBitmapSized(context, flag.getDrawable(iconSize), iconSize, iconSize);
            String description = context.getString(Strings.countryDisconnectedText, flag.getCountryName());
            String title = context.getString(Strings.countryDisconnectedTitle, flag.getCountryName());
            PendingIntent intent = NotificationHelper.NotificationReceiver.dcDisconnectedIntent(context);
            String buttonLabel = context.getString(Strings.notificationActionLabel);
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.showNotification(BoostNotificationManager.ChannelType.OverlayAlternative, null, 41, !areNotificationsSuppressed, "cs.error.group", Colors.notificationAccent, iconRes, flagBitmap, title, description, intent, intent, buttonLabel, null, null, true, description);
        }

        /**
         * Same layout as the disconnect notification but with id 40, a flag drawable from
         * loadDrawable(iconSize, true), the country name as the title and the error string as the
         * text.
         */
        private static void showErrorNotification(CountryFlag flag, boolean areNotificationsSuppressed) {
            Analytics.create(AnalyticsEvent.COUNTRY_DC_ERROR)
                    .put(AnalyticsParam.MODE, flag.id)
                    .send();
            Context context = BoostApplication.getAppContext();
            int iconRes = Drawables.countryNotificationIcon;
            int iconSize = ActivityUtils.getLargeIconSize(context);
            Bitmap flagBitmap = UiUtils.drawableToBitmapSized(context, flag.loadDrawable(iconSize, true), iconSize, iconSize);
            String title = context.getString(Strings.countryErrorText);
            PendingIntent intent = NotificationHelper.NotificationReceiver.dcConnectionErrorIntent(context);
            String buttonLabel = context.getString(Strings.notificationActionLabel);
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            notificationHelper.showNotification(BoostNotificationManager.ChannelType.OverlayAlternative, null, 40, !areNotificationsSuppressed, "cs.error.group", Colors.notificationAccent, iconRes, flagBitmap, flag.getCountryName(), title, intent, intent, buttonLabel, null, null, true, title);
        }

        boolean isFailing() {
            return failing;
        }

        /**
         * Loads the retry config and creates the timer; the tracked country is filled in later by
         * updateCountry.
         */
        void start() {
            enabled = true;
            retryConfig = AdTiming.Config.load();
            uptimeTracker.createTimer();
        }

        /**
         * Resets every field and releases the timer; failing is cleared directly, so stopping
         * reports no transition.
         */
        void stop() {
            enabled = false;
            retryConfig = null;
            country = null;
            countryPrefix = null;
            timestamps.clear();
            failing = false;
            cancelErrorNotification();
            uptimeTracker.release();
        }

        /**
         * Example: a host "ab.cd" gives the prefix "ab"; a host with no '.' or starting with one
         * gives null. An unchanged plan key and prefix return false; otherwise both are stored,
         * history is cleared and failing ends, returning true only if it was failing.
         */
        boolean updateCountry() {
            if (enabled && retryConfig != null && retryConfig.enabled) {
                VpnStateHolder.State vpnState = VpnManager.getInstance().getVpnStatusStore().getState();
                PlanKey currentPlanKey = (vpnState != null) ? vpnState.planKey : null;
                String vpnCountry = VpnServiceHolder.getInstance().session.getHost();
                String currentCountryPrefix = null;
                if (vpnCountry != null) {
                    int index = vpnCountry.indexOf('.');
                    if (index > 0) {
                        currentCountryPrefix = vpnCountry.substring(0, index);
                    }
                }
                if (PlanKey.isSameKey(country, currentPlanKey) && StringUtils.equals(countryPrefix, currentCountryPrefix)) {
                    return false;
                }
                country = currentPlanKey;
                countryPrefix = currentCountryPrefix;
                timestamps.clear();
                return setFailing(false);
            }
            return false;
        }

        /**
         * Does nothing while stopped; a null from reloadIfChanged means the config is unchanged.
         * Any new config clears history, and one that turns tracking off also drops the tracked
         * country and ends failing.
         */
        boolean updateConfig() {
            if (retryConfig == null) {
                return false;
            }
            AdTiming.Config newConfig = AdTiming.Config.reloadIfChanged(retryConfig);
            if (newConfig == null) {
                return false;
            }
            timestamps.clear();
            boolean changed = false;
            if (retryConfig.enabled && !newConfig.enabled) {
                country = null;
                countryPrefix = null;
                changed = setFailing(false);
            }
            retryConfig = newConfig;
            return changed;
        }
    }

    /**
     * Wraps a CountryListener so changeNotifier can fire it and removeByOwner can find it by the
     * listener.
     */
    private static class CountryListenerNotifier extends ListenerTask {
        CountryListenerNotifier(CountryListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((CountryListener)getListener()).onCountryChanged();
        }
    }

    /**
     * Same wrapper for StatusListener, queued on a fetch task's callbackQueue.
     */
    private static class StatusListenerNotifier extends ListenerTask {
        StatusListenerNotifier(StatusListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((StatusListener)getListener()).onStatusChanged();
        }
    }
    /**
     * Always an unmodifiable map that is replaced as a whole by setCountries and never mutated, so
     * a collection from getCountries keeps the list as it was when fetched.
     */
    private Map countries = Collections.unmodifiableMap(new HashMap());
    /**
     * The user's selection; setCurrentCountry accepts only ids present in countries whose
     * isFlagSet is false, and loading or fetching drops a selection that no longer meets that.
     */
    private String currentCountryId;
    /**
     * Country the server side reports for the current VPN type, resolved by updateSpdyCountry and
     * persisted under spdy.country.id.
     */
    private String spdyCountryId;
    private final TimerRegistry changeNotifier = new TimerRegistry();
    /**
     * Null when the feature is unavailable; every flag download and eviction checks for that.
     */
    private final FileCache flagCache;

    /**
     * Listeners are fired only when the monitor reports a change of tracked country or failing
     * state.
     */
    private void handleConnectionEvent(String countryId, String cluster, int flags) {
        if (monitor.onConnectionEvent(countryId, cluster, flags)) {
            notifyChanged();
        }
    }

    private static void dispatchEvent(String countryId, String id, int eventCode) {
        getInstance().handleConnectionEvent(countryId, id, eventCode);
    }

    private static void reportHostError(String error) {
        Analytics.create(AnalyticsEvent.V1_HOST_USED)
                .put(AnalyticsParam.ERROR_META, error)
                .send();
    }

    private void refreshState() {
        refreshIfChanged(false);
    }

    /**
     * After a server change: reloads if the saved target no longer matches the live one, then
     * re-resolves the server country and notifies if it changed.
     */
    private void syncCountry() {
        checkServerConfig();
        updateSpdyCountry(true);
    }

    private void onCountryInfoChanged() {
        if (monitor.updateCountry()) {
            notifyChanged();
        }
    }

    private void onConfigUpdated() {
        if (monitor.updateConfig()) {
            notifyChanged();
        }
    }

    public static void notifyConfigUpdated(CountryManager manager) {
        manager.onConfigUpdated();
    }

    public static void notifyCountryInfoChanged(CountryManager manager) {
        manager.onCountryInfoChanged();
    }

    public static void notifyStateChanged(CountryManager manager) {
        manager.refreshState();
    }

    public static void notifyServerChanged(CountryManager manager) {
        manager.syncCountry();
    }

    /**
     * Clearing the selection saves and notifies through setCurrentCountry, then the country list
     * is fetched again.
     */
    private void resetCountry() {
        setCurrentCountry(null);
        loader.reload();
    }

    /**
     * Uses the same name as the loader's scheduler key; every persisted value of this class lives
     * in this file.
     */
    private static SharedPreferences getPrefs() {
        Context appContext = BoostApplication.getAppContext();
        return appContext.getSharedPreferences("com.samsung.max.countries", Context.MODE_PRIVATE);
    }

    /**
     * A missing version (-1) means nothing was ever saved and nothing is restored. Any version
     * other than 2, or any entry that fails to parse, asks for a full refresh after the usable
     * entries are loaded.
     */
    private void loadFromPrefs() {
        SharedPreferences prefs = getPrefs();
        int version = prefs.getInt("version", -1);
        if (version == -1) {
            return;
        }
        Map countryMap = new HashMap();
        List dataList = StringUtils.split(prefs.getString("data", null));
        boolean needRefresh = (version != 2);
        if (!dataList.isEmpty()) {
            for (int i = 0; i < dataList.size(); i++) {
                CountryFlag flag = CountryFlag.parse(version, (String) dataList.get(i));
                if (flag == null) {
                    needRefresh = true;
                } else {
                    countryMap.put(flag.id, flag);
                }
            }
        }
        setCountries(countryMap);
        String currentId = prefs.getString("current", null);
        currentCountryId = currentId;
        if (currentId != null) {
            CountryFlag currentFlag = (CountryFlag) countries.get(currentId);
            // A saved selection is dropped if its id is unknown, its isFlagSet is true, or its
            // host's VPN type differs from the current one.
            if (currentFlag == null || currentFlag.isFlagSet() ||
                    VpnServiceHolder.currentType() != VpnType.fromHost(currentFlag.countryName)) {
                currentCountryId = null;
            }
        }
        // A valid restored selection means the disconnect notification no longer applies.
        if (currentCountryId != null) {
            CountryConnectionMonitor.cancelDisconnectNotification();
        }
        spdyCountryId = prefs.getString("spdy.country.id", null);
        if (!StringUtils.isEmpty(spdyCountryId)) {
            String vpnType = prefs.getString("spdy.country.cluster", null);
            VpnType type = (VpnType) StringUtils.parseEnum(vpnType, VpnType.class);
            if (type != null) {
                // Restores the saved server country into the shared map under its VPN type; an
                // unparsable type name restores nothing.
                synchronized (countryByCluster) {
                    countryByCluster.put(type, spdyCountryId);
                }
            }
        }
        // Clears the ETag and the saved server target so the next fetch starts without them, then
        // reloads.
        if (needRefresh) {
            SettingsFacade.getSettings().countryEtag.setValue("");
            SharedPreferences.Editor editor = getPrefs().edit();
            ServerConnection.ConnectionTarget.clear(editor, "server_config");
            editor.apply();
            loader.reload();
        }
    }

    /**
     * An unknown or flagged id is ignored without notifying; null is always accepted and clears
     * the selection. A new selection is saved and forces a listener notification.
     */
    public void setCurrentCountry(String id) {
        if (!StringUtils.equals(id, currentCountryId)) {
            if (id != null) {
                CountryFlag newCountry = (CountryFlag) countries.get(id);
                if (newCountry == null || newCountry.isFlagSet()) {
                    return;
                }
            }
            if (id != null) {
                FeatureHintManager.Feature.CountrySelector.hide(BoostApplication.getAppContext());
                CountryConnectionMonitor.cancelDisconnectNotification();
            }
            currentCountryId = id;
            saveCurrent();
            refreshIfChanged(true);
        }
    }

    /**
     * Keeps the recorded id for the live VPN type only if the saved server target matches the live
     * one and a country with that id maps to the same VPN type; otherwise the result is null.
     */
    private void updateSpdyCountry(boolean notify) {
        String countryCluster = null;
        ServerConnection.ConnectionTarget target = new ServerConnection.ConnectionTarget();
        VpnType vpnType = VpnType.fromTarget(target);
        String cluster;
        synchronized (countryByCluster) {
            cluster = (String) countryByCluster.get(vpnType);
        }
        if (cluster != null) {
            if (target.matches(ServerConnection.ConnectionTarget.load(getPrefs(), "server_config"))) {
                Iterator iterator = countries.values().iterator();
                while (iterator.hasNext()) {
                    CountryFlag flag = (CountryFlag) iterator.next();
                    if (VpnType.fromHost(flag.countryName) == vpnType && StringUtils.equals(flag.id, cluster)) {
                        countryCluster = flag.id;
                        break;
                    }
                }
            }
        }
        // Changes are persisted with the VPN type name, or null when there is no country, and
        // listeners are fired only when notify is true.
        if (!StringUtils.equals(spdyCountryId, countryCluster)) {
            spdyCountryId = countryCluster;
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("spdy.country.id", countryCluster);
            String vpnString = !StringUtils.isEmpty(countryCluster) ? StringUtils.nameOf(vpnType) : null;
            editor.putString("spdy.country.cluster", vpnString);
            editor.apply();
            if (notify) {
                notifyChanged();
            }
        }
    }

    /**
     * Reloads only when a target was saved and it differs from the live one; with nothing saved
     * there is no reload.
     */
    private void checkServerConfig() {
        ServerConnection.ConnectionTarget currentTarget = new ServerConnection.ConnectionTarget();
        ServerConnection.ConnectionTarget savedTarget = ServerConnection.ConnectionTarget.load(getPrefs(), "server_config");
        if (savedTarget != null && !currentTarget.matches(savedTarget)) {
            loader.reload();
        }
    }

    /**
     * Pending means the flag has an image URL but no local file yet.
     */
    private static boolean hasPendingFlag(CountryFlag flag) {
        return !StringUtils.isEmpty(flag.flagUrl) && StringUtils.isEmpty(flag.filePath);
    }

    /**
     * Returns true at the first pending flag and false for an empty collection.
     */
    private static boolean anyPendingFlag(Collection flags) {
        Iterator iterator = flags.iterator();
        CountryFlag flag;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            flag = (CountryFlag) iterator.next();
        } while (!hasPendingFlag(flag));
        return true;
    }

    /**
     * Every listener is built here but registered only in start(). When the feature is unavailable
     * nothing is loaded and flagCache stays null.
     */
    private CountryManager() {
        serverListener = new ServerConnectionCallback(this);
        this.monitor = new CountryConnectionMonitor();
        networkListener = new WebConnectionManager.StateAdapter() {
            @Override
            public void onActiveChanged(boolean active) {
                refreshIfChanged(false);
            }
        };
        vpnListener = new EventCallback(this);
        vpnStateListener = new WebCompletionForwarder(this);
        cacheListener = new WebUpdateForwarder(this);
        if (isAvailable()) {
            loadFromPrefs();
            flagCache = new FileCache("cs_");
        } else {
            flagCache = null;
        }
    }

    /**
     * False for a limited edition or a restricted build or device; start() and refreshFlags do
     * nothing then.
     */
    public static boolean isAvailable() {
        return !Edition.get().isLimited() &&
                !BuildFlags.isRestrictedBuild() &&
                !BuildFlags.isRestrictedDevice();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized CountryManager getInstance() {
        if (instance == null) {
            instance = new CountryManager();
        }
        return instance;
    }

    public static void cancelDisconnectNotification() {
        CountryConnectionMonitor.cancelDisconnectNotification();
    }

    public static void cancelErrorNotification() {
        CountryConnectionMonitor.cancelErrorNotification();
    }

    public static void reportHostUsed(String error) {
        reportHostError(error);
    }

    public static void postEvent(String countryId, String id, int eventCode) {
        dispatchEvent(countryId, id, eventCode);
    }

    /**
     * Work is posted to the main-thread handler, so the caller may be on any thread; the first
     * post needs the active flag plus a non-empty country id and cluster.
     */
    public static void postCountryEvent(String countryId, boolean active, String cluster, int eventCode) {
        if (active && !StringUtils.isEmpty(countryId) && !StringUtils.isEmpty(cluster)) {
            MainThread.getInstance().getHandler().post(new PrefsCallTask(countryId, cluster, eventCode));
        }
        // Hosts outside the v2 country servers are reported.
        if (countryId != null && !countryId.contains(".v2.countries.example")) {
            MainThread.getInstance().getHandler().post(new NameTask(countryId));
        }
    }

    /**
     * An async call is ignored. Example: cluster "ab-01" gives the normalized id of "ab"; an empty
     * cluster or one without a '-' past its first character gives null, which removes the mapping.
     * A task is posted to the main thread only when the mapping changes.
     */
    public static void setSpdyCountry(String type, String cluster, boolean async) {
        if (async) {
            return;
        }
        synchronized (countryByCluster) {
            boolean isEmpty = StringUtils.isEmpty(cluster);
            String countryId = null;
            if (!isEmpty) {
                int index = cluster.indexOf('-');
                if (index > 0) {
                    countryId = StringUtils.normalize(cluster.substring(0, index));
                }
            }
            VpnType vpnType = VpnType.fromHost(type);
            if (!StringUtils.equals((String) countryByCluster.get(vpnType), countryId)) {
                if (countryId == null) {
                    countryByCluster.remove(vpnType);
                } else {
                    countryByCluster.put(vpnType, countryId);
                }
                MainThread.getInstance().getHandler().post(new ExecuteRunnable());
            }
        }
    }

    public static void requestSpdyCountryRefresh() {
        refreshSpdyCountry();
    }

    /**
     * The monitor starts before the refresh so updateCountry has its config, and
     * updateServerListener runs last to register the server listener and resume the loader.
     */
    public void start() {
        if (active || !isAvailable()) {
            return;
        }
        active = true;
        monitor.start();
        WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).addListener(networkListener);
        PlanManager.getInstance().addPlanListener(vpnListener);
        VpnManager.getInstance().addPlanListener(vpnStateListener);
        ClientConfiguration.getInstance().addListener(cacheListener);
        refreshIfChanged(false);
        updateServerListener();
    }

    /**
     * Unregisters in the reverse order of start(), then pauses the loader through
     * updateServerListener.
     */
    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        ClientConfiguration.getInstance().removeListener(cacheListener);
        VpnManager.getInstance().removePlanListener(vpnStateListener);
        PlanManager.getInstance().removePlanListener(vpnListener);
        WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).removeListener(networkListener);
        monitor.stop();
        updateServerListener();
    }

    /**
     * Acts only while some flag still lacks its file; a retry forces a reload, otherwise the
     * scheduler decides whether a refresh is due.
     */
    public void refreshFlags(boolean isRetry) {
        if (isAvailable() && flagCache != null && anyPendingFlag(countries.values())) {
            if (isRetry) {
                loader.reload();
            } else {
                loader.refreshIfNeeded();
            }
        }
    }

    /**
     * Returns true when a fetch task exists after the request, either new or already running, and
     * the listener will be fired once when it completes; false means the listener is never called.
     */
    public boolean requestStatus(StatusListener listener) {
        loader.requestRefresh();
        if (loader.fetchTask != null) {
            loader.fetchTask.addCallback(listener);
            return true;
        }
        return false;
    }

    public Collection getCountries() {
        return countries.values();
    }

    /**
     * The non-short-circuit | makes setCountryHost and monitor.updateCountry run even when
     * forceRefresh is already true, so the session host and monitor stay current.
     */
    private void refreshIfChanged(boolean forceRefresh) {
        if (forceRefresh | VpnServiceHolder.getInstance().session.setCountryHost(getVpnCountryId()) | monitor.updateCountry()) {
            notifyChanged();
        }
    }

    private void setCountries(Map countries) {
        this.countries = Collections.unmodifiableMap(countries);
    }

    /**
     * Drops a selection that is gone or flagged in the new list, saves everything, and forces a
     * listener notification.
     */
    private void applyFetchedCountries(Map newCountries) {
        String currentId;
        setCountries(newCountries);
        currentId = currentCountryId;
        if (currentId != null) {
            CountryFlag currentFlag = (CountryFlag) newCountries.get(currentId);
            if (currentFlag == null || currentFlag.isFlagSet()) {
                currentCountryId = null;
            }
        }
        saveCountries();
        refreshIfChanged(true);
    }

    private void saveCurrent() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("current", currentCountryId);
        editor.apply();
    }

    /**
     * Writes the current selection, the format version 2 that loadFromPrefs expects and one
     * toKeyString entry per country.
     */
    private void saveCountries() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("current", currentCountryId);
        editor.putInt("version", 2);
        String[] data = new String[countries.size()];
        int index = 0;
        Iterator iterator = countries.values().iterator();
        while (iterator.hasNext()) {
            CountryFlag flag = (CountryFlag) iterator.next();
            data[index] = flag.toKeyString();
            ++index;
        }
        editor.putString("data", StringUtils.join(data));
        editor.apply();
    }

    public void addListener(CountryListener listener) {
        changeNotifier.add(new CountryListenerNotifier(listener));
    }

    private void notifyChanged() {
        changeNotifier.fireAll();
    }

    public String getCurrentCountryId() {
        return currentCountryId;
    }

    public CountryFlag getCurrentCountry() {
        // Null when nothing is selected or the selected id is missing from the list.
        return (currentCountryId == null) ? null : (CountryFlag) countries.get(currentCountryId);
    }

    public CountryFlag getSpdyCountry() {
        return (spdyCountryId != null) ? (CountryFlag) countries.get(spdyCountryId) : null;
    }

    /**
     * The selected country's host name, but only while the plan uses a VPN and the connection
     * manager reports the current connection active; refreshIfChanged hands this to the VPN
     * session.
     */
    public String getVpnCountryId() {
        String result = null;
        CountryFlag currentCountry = getCurrentCountry();
        if (currentCountry != null && isUsingVpn()) {
            WebConnectionManager webMgr = WebConnectionManager.ensureInstance(BoostApplication.getAppContext());
            if (webMgr.isCurrentActive()) {
                result = currentCountry.countryName;
            }
        }
        return result;
    }

    public boolean isUsingVpn() {
        return PlanManager.getInstance().getCurrentPlan().usesVpn();
    }

    public boolean isFailing() {
        return monitor.isFailing();
    }

    /**
     * False when no target was saved.
     */
    public boolean isServerConfigApplied(ServerConnection.ConnectionTarget target) {
        ServerConnection.ConnectionTarget savedTarget = ServerConnection.ConnectionTarget.load(getPrefs(), "server_config");
        return savedTarget != null && savedTarget.matches(target);
    }

    /**
     * Only the running task's queue is searched; with no task running there is nothing to remove.
     */
    public void removeStatusListener(StatusListener listener) {
        if (loader.fetchTask != null) {
            loader.fetchTask.callbackQueue.removeByOwner(listener);
        }
    }

    public void removeListener(CountryListener listener) {
        changeNotifier.removeByOwner(listener);
    }

    /**
     * Skipped when unavailable, so the singleton is not created in that case.
     */
    private static void refreshSpdyCountry() {
        if (isAvailable()) {
            getInstance().updateSpdyCountry(true);
        }
    }

    /**
     * On resuming, checkServerConfig catches a server change made while the listener was not
     * registered.
     */
    private void updateServerListener() {
        if (active && !listening) {
            listening = true;
            ServerConnection.getInstance().addListener(serverListener, Looper.getMainLooper());
            loader.resume();
            checkServerConfig();
        } else if (!active && listening) {
            listening = false;
            loader.pause();
            ServerConnection.getInstance().removeListener(serverListener);
        }
    }
}
