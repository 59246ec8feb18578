/*
 * Lazily created singleton that owns the DNS server list and the selected server. The list is
 * loaded from preferences at creation, falling back to the bundled asset list. While the manager
 * is started, a DnsSyncer fetches the remote list on a background AsyncTask and applies it on the
 * main thread. Applying a list prunes stale cached icons, persists the list, swaps it in and fires
 * every registered DnsChangeListener. A ServerConnection listener resets the syncer whenever the
 * stored connection target no longer matches the current one.
 */
package app.dns;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.FileCache;
import com.opera.max.util.PngResizer;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.UpdateScheduler;
import com.opera.max.util.TaskQueue;
import com.opera.max.util.TurboClient;
import com.opera.max.util.ListenerTask;
import com.opera.max.web.BoostManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnsManager {
    /**
     * The "no server" id. isNoneServer uses StringUtils.equals, so passing a null id means
     * clearing the selection.
     */
    public static final String NONE = null;

    private static DnsManager instance = null;
    /**
     * Fallback for the client configuration flag read by isCompatibleWithPrivacyMode.
     */
    private static boolean privacyCompatDefault = false;

    /**
     * registered tracks whether the listener and syncer are actually running, while started is the
     * requested state. updateConnectionState brings the two into line.
     */
    private boolean registered;
    private boolean started;

    private final ServerConnection.Listener connectionListener = new ConnectionListener(this);

    /**
     * Holds one DnsChangeNotification per added listener. notifyChanged fires all of them.
     */
    private final TaskQueue dispatcher = new TaskQueue();
    final UpdateScheduler syncer = new DnsSyncer(this, "com.samsung.max.dns");
    /**
     * Null when the feature flag check in the constructor fails. In that case start and stop do
     * nothing, so the syncer that uses the cache never runs.
     */
    final FileCache cache;

    /**
     * Always an unmodifiable view set by setServers. It is replaced as a whole, never edited in
     * place.
     */
    List servers;

    public interface DnsChangeListener {
        void onServersChanged();
    }

    private static class DnsChangeNotification extends ListenerTask {
        DnsChangeNotification(DnsChangeListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((DnsChangeListener) getListener()).onServersChanged();
        }
    }

    class DnsSyncer extends UpdateScheduler {
        /**
         * At most one fetch runs at a time. This is cleared by applyResult and by cancelFetch so
         * that startFetch can create a new task.
         */
        private FetchTask task;

        class FetchResult {
            final Exception error;
            final ServerConnection.ConnectionTarget config;
            final List servers;
            final long timestamp;

            FetchResult(ServerConnection.ConnectionTarget config, List servers, long timestamp) {
                this.config = config;
                this.servers = servers;
                this.timestamp = timestamp;
                this.error = null;
            }

            FetchResult(Exception error) {
                this.config = null;
                this.servers = null;
                this.timestamp = 0;
                this.error = error;
            }
        }

        class FetchTask extends AsyncTask<Void, Void, FetchResult> {
            /**
             * Written on the background thread only in the failure path and read by applyResult on
             * the main thread, hence volatile.
             */
            private volatile ServerConnection.ConnectionInfo connectionInfo;

            // Do this on the background thread

            private List cacheIcons(List servers) throws Exception {
                // For each entry with no icon path but a helpUrl, the icon is loaded through the
                // cache at the app icon size. The entry is then replaced by a copy holding the
                // cached file's absolute path. The first cache error is thrown, which fails the
                // whole fetch rather than keeping a partial list.
                int size = servers.size();
                List newServers = new ArrayList(size);
                int iconSize = ActivityUtils.getAppIconSize(BoostApplication.getAppContext());
                PngResizer resizer = new PngResizer(iconSize, iconSize);

                for (Object object : servers) {
                    AppEntry server = (AppEntry) object;
                    if (StringUtils.isEmpty(server.iconPath) && !StringUtils.isEmpty(server.helpUrl)) {
                        FileCache.CacheEntry entry = cache.get(server.helpUrl, resizer);
                        if (entry.error != null) throw entry.error;
                        server = new AppEntry(server, entry.file.getAbsolutePath());
                    }
                    newServers.add(server);
                }
                return newServers;
            }

            private FetchResult fetchConfig() {
                AppSettings appSettings = AppSettings.peekInstance();
                // The ETag is captured before the request because readResponse overwrites it after
                // parsing. Restoring it on any later failure, such as icon caching, stops the next
                // request from getting a 304 for a list that was never applied.
                String etag = (appSettings != null) ? appSettings.dnsEtag.getValue() : null;

                try {
                    DnsConfigParser.FetchResponse response = new DnsConfigParser().fetchConfig();

                    List servers;
                    if (response.servers != null) {
                        servers = cacheIcons(response.servers);
                    } else {
                        // On a 304 reply the null list passes through, and applyResult leaves the
                        // current servers untouched.
                        servers = response.servers;
                    }
                    return new FetchResult(response.config, servers, response.timestamp);
                } catch (Exception e) {
                    if (appSettings != null) {
                        appSettings.dnsEtag.setValue(etag);
                    }
                    connectionInfo = TurboClient.getInstance().lastConnectionInfo();
                    return new FetchResult(e);
                }
            }

            protected FetchResult runInBackground(Void... values) {
                return fetchConfig();
            }

            protected void applyResult(FetchResult result) {
                task = null;
                // shouldApply receives the error, or the response timestamp on success. A failed
                // or null result passes 0 as the timestamp.
                boolean save = shouldApply((result != null) ? result.error : null,
                        (result != null && result.error == null) ? result.timestamp : 0);

                if (save) {
                    // Update ServerConnection config
                    if (result != null) {
                        if (result.config != null) {
                            SharedPreferences.Editor editor = prefs().edit();
                            // The answering connection target is saved, then compared with the
                            // current target. If the connection changed in the meantime, the
                            // syncer is reset.
                            result.config.save(editor, "server_config");
                            editor.apply();
                            validateStoredConfig();
                        } else if (connectionInfo != null) {
                            // No config in the response: reset the syncer if the target
                            // last used does not match the current one

                            ServerConnection.ConnectionTarget target = new ServerConnection.ConnectionTarget();
                            // connectionInfo is only set when a fetch fails. So this branch resets
                            // the syncer only after a failed fetch whose connection target differs
                            // from the current one.
                            if (!target.matches(connectionInfo.target)) {
                                DnsSyncer.this.manager.syncer.reset();
                            }
                        }
                    }

                    // Update DNS servers
                    List freshServers = (result != null) ? result.servers : null;
                    if (freshServers != null) {
                        // Lists are compared by size first, then pairwise with sameAs in order. A
                        // pure reorder, such as [a,b] against [b,a], therefore counts as a change.
                        boolean changed = manager.servers.size() != freshServers.size();
                        if (!changed) {
                            for (int i = 0; i < manager.servers.size(); i += 1) {
                                if (!((AppEntry) manager.servers.get(i)).sameAs((AppEntry) freshServers.get(i))) {
                                    changed = true;
                                    break;
                                }
                            }
                        }

                        if (changed) {
                            // Collects the old helpUrls and removes the ones the new list still
                            // uses. What remains is evicted from the cache. For example, old
                            // {u1,u2} and new {u2,u3} evicts only u1.
                            Set<String> disposedUrls = new HashSet(manager.servers.size());
                            for (Object object : manager.servers) {
                                AppEntry server = (AppEntry) object;
                                if (!StringUtils.isEmpty(server.helpUrl)) {
                                    disposedUrls.add(server.helpUrl);
                                }
                            }

                            for (Object object : freshServers) {
                                AppEntry newServer = (AppEntry) object;
                                if (!StringUtils.isEmpty(newServer.helpUrl)) {
                                    disposedUrls.remove(newServer.helpUrl);
                                }
                                // findServer still searches the old list here. An entry keeping
                                // the same id and helpUrl reuses the icon already loaded.
                                AppEntry existing = manager.findServer(newServer.packageName);
                                if (existing != null && StringUtils.equals(existing.helpUrl, newServer.helpUrl)) {
                                    newServer.copyIconFrom(existing);
                                }
                            }

                            if (!disposedUrls.isEmpty()) {
                                for (Object object : disposedUrls) {
                                    String oldUrl = (String) object;
                                    manager.cache.remove(oldUrl);
                                }
                            }

                            // Persists the new list, swaps it in and notifies listeners.
                            manager.updateServers(freshServers);
                        }
                    }
                }
            }

            @Override
            protected FetchResult doInBackground(Void... values) {
                return runInBackground(values);
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                // AsyncTask runs this on the main thread, so list and preference updates happen
                // there. A cancelled task does not reach it.
                applyResult(result);
            }
        }

        final DnsManager manager;

        DnsSyncer(DnsManager manager, String tag) {
            super(tag);
            this.manager = manager;
        }

        @Override
        protected void cancelFetch() {
            if (this.task != null) {
                // cancel(true) may interrupt the running fetch. Its result is then never applied.
                this.task.cancel(true);
                this.task = null;
            }
        }

        @Override
        protected void startFetch() {
            if (this.task == null) {
                this.task = new FetchTask();
                this.task.execute(new Void[0]);
            }
        }
    }

    private DnsManager() {
        loadServers();
        if (FeatureFlags.isNotSamsungGo()) {
            cache = new FileCache("dns_");
        } else {
            cache = null;
        }
    }

    /**
     * Mode 0 is the private preferences mode. The same file holds the server list and the saved
     * connection target.
     */
    static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.dns", 0);
    }

    public static void revalidateStoredConfig(DnsManager manager) {
        manager.validateStoredConfig();
    }

    public static synchronized DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
        }
        return instance;
    }

    /**
     * True while boost is active, or when the client configuration flag is set. The flag defaults
     * to privacyCompatDefault.
     */
    public static boolean isCompatibleWithPrivacyMode() {
        return (BoostManager.isBoostActive()
                || ClientConfiguration.getInstance().getBoolean(
                "dns.compatible.with.privacy.mode",
                privacyCompatDefault));
    }

    private static boolean isNoneServer(String id) {
        return StringUtils.equals(id, NONE);
    }

    /**
     * Stored data is a joined string whose first part is the format version "3", followed by one
     * serialized AppEntry per part. Entries that fail to parse are dropped and the ETag is
     * cleared, so the next fetch returns a full list. A wrong version or missing data falls back
     * to the bundled list.
     */
    private void loadServers() {
        SharedPreferences prefs = prefs();

        if (prefs.contains("data")) {
            List parts = StringUtils.split(prefs.getString("data", null));
            if (!parts.isEmpty()) {
                if (StringUtils.equals(String.valueOf(3), (String) parts.get(0))) {
                    List<AppEntry> servers = new ArrayList<>(parts.size() - 1);
                    for (int i = 1; i < parts.size(); i++) {
                        AppEntry app = AppEntry.parse((String) parts.get(i));
                        if (app == null) {
                            SettingsFacade.getSettings().dnsEtag.setValue("");
                        } else {
                            servers.add(app);
                        }
                    }
                    setServers(servers);
                    return;
                }
                // Unknown version number, force refresh
                SettingsFacade.getSettings().dnsEtag.setValue("");
            }
        }

        // Load the bundled default list
        List servers = DnsUtils.loadBundledServers();
        if (!servers.isEmpty()) {
            // An empty bundled list is not saved, so a later start tries the asset again.
            saveServers(servers);
        }

        setServers(servers);
    }

    /**
     * Starting adds the listener, starts the syncer, then checks the stored target once, since a
     * change may have happened while nothing was listening. Stopping undoes this, stopping the
     * syncer before removing the listener.
     */
    private void updateConnectionState() {
        if (this.started && !this.registered) {
            this.registered = true;
            ServerConnection.getInstance().addListener(this.connectionListener, Looper.getMainLooper());
            this.syncer.start();
            validateStoredConfig();
        } else if (!this.started && this.registered) {
            this.registered = false;
            this.syncer.stop();
            ServerConnection.getInstance().removeListener(this.connectionListener);
        }
    }

    /**
     * Does nothing when no target has been saved yet. A mismatch resets the syncer so the list is
     * fetched again through the current connection.
     */
    final void validateStoredConfig() {
        ServerConnection.ConnectionTarget currentTarget = new ServerConnection.ConnectionTarget();
        ServerConnection.ConnectionTarget storedTarget = ServerConnection.ConnectionTarget.load(prefs(), "server_config");

        if (storedTarget != null && !currentTarget.matches(storedTarget)) {
            syncer.reset();
        }
    }

    private void notifyChanged() {
        dispatcher.fireAll();
    }

    /**
     * Two servers are stored as the joined parts ["3", s1, s2]. The leading version is what
     * loadServers checks.
     */
    private static void saveServers(List servers) {
        String[] parts = new String[servers.size() + 1];
        parts[0] = String.valueOf(3);

        for (int i = 0; i < servers.size(); i++) {
            parts[i + 1] = ((AppEntry) servers.get(i)).serialize();
        }

        prefs().edit().putString("data", StringUtils.join(parts)).apply();
    }

    private void setServers(List servers) {
        this.servers = Collections.unmodifiableList(servers);
    }

    /**
     * The list is persisted and swapped in before listeners are notified, so they read the new
     * list.
     */
    final void updateServers(List servers) {
        saveServers(servers);
        setServers(servers);
        notifyChanged();
    }

    public void addListener(DnsChangeListener listener) {
        this.dispatcher.add(new DnsChangeNotification(listener));
    }

    public List getServers() {
        return this.servers;
    }

    /**
     * Linear search by packageName. The NONE id returns null without scanning.
     */
    public AppEntry findServer(String id) {
        if (!isNoneServer(id)) {
            for (Object object : this.servers) {
                AppEntry server = (AppEntry) object;
                if (StringUtils.equals(server.packageName, id)) return server;
            }
        }
        return null;
    }

    public AppEntry getSelectedServer() {
        return findServer(SettingsFacade.getSettings().currentDnsProvider.getValue());
    }

    public void removeListener(DnsChangeListener listener) {
        this.dispatcher.removeByOwner(listener);
    }

    /**
     * Only NONE or a known id is accepted. Listeners are notified only when setValue reports that
     * the setting changed, and the picker hint is hidden only for a real server.
     */
    public void selectServer(String id) {
        if (isNoneServer(id) || findServer(id) != null) {
            if (SettingsFacade.getSettings().currentDnsProvider.setValue(id)) {
                if (!isNoneServer(id)) {
                    FeatureHintManager.Feature.DNSPicker.hide(BoostApplication.getAppContext());
                }
                notifyChanged();
            }
        }
    }

    void clearSelection() {
        selectServer(NONE);
    }

    public void start() {
        // Both start and stop are no-ops when the feature flag check fails, so no syncer or
        // listener is ever registered.
        if (FeatureFlags.isNotSamsungGo() && !this.started) {
            this.started = true;
            updateConnectionState();
        }
    }

    public void stop() {
        if (FeatureFlags.isNotSamsungGo() && this.started) {
            this.started = false;
            updateConnectionState();
        }
    }
}
