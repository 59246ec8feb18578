/*
 * Keeps the registry of web apps and their per-app settings, persisted in one private
 * SharedPreferences file. Construction reads stored entries, adds three built-in defaults if they
 * are missing, and publishes the map through the volatile webApps field. A DeviceInfo record is
 * cached for each app under its id plus "#settings". WebAppsRefresher replaces the app map through
 * applyApps. A priority table maps package names to WebAppAffinity slots, reusing the least
 * recently touched slot. start() registers the receiver and listeners and starts the refresher;
 * stop() removes them in reverse order.
 */
package com.opera.max.webapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import data.Counters;
import model.DeviceInfo;
import model.UrlUtils;
import webapp.ActiveWebApp;
import app.resources.ResourceIds2;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UltraAppOverlayActivity;
import com.opera.max.util.UpdateScheduler;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.FileCache;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TimerRegistry;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.WebUsageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebAppManager {

    public interface SettingsListener {
        void onSettingsChanged();
    }

    public interface UsageListener {
        void onUsageChanged();
    }

    /**
     * One stored web app: its immutable config, whether it is enabled, a launch counter that is
     * persisted, and lastUsed, which is kept only in memory.
     */
    public static class WebAppEntry {
        public final UrlUtils config;
        private final boolean enabled;
        public long counter;
        /** When the app was last launched in this run, 0 before. */
        public long lastUsed;

        WebAppEntry(UrlUtils config, boolean enabled) {
            this(config, enabled, 0);
        }

        WebAppEntry(UrlUtils config, boolean enabled, long counter) {
            this.config = config;
            this.enabled = enabled;
            this.counter = counter;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** An entry to offer to the user: enabled and ready to install. */
        public boolean needsInstall() {
            return canInstall();
        }

        /**
         * True only for enabled entries that have an icon or need none: a local iconPath, no
         * imageUrl to download, a pre-installed app, or one of the built-in icon modes. For
         * example, an enabled entry with an imageUrl, an empty iconPath and no icon flags returns
         * false until resolveIcons fills in iconPath.
         */
        public boolean canInstall() {
            return enabled && (!StringUtils.isEmpty(config.iconPath)
                    || StringUtils.isEmpty(config.imageUrl) || config.isPreInstalled() || config.usesDefaultIcon()
                    || config.usesAppIcon() || config.usesLetterIcon() || config.usesFavicon());
        }

        /**
         * Accepts three layouts and returns null on any mismatch or parse error, so a bad record
         * is dropped instead of failing the load. Old format: 10 fields with no marker. Version 2:
         * "#", 2, then 11 fields (13 parts). Versions 3 and 4: "#", version, then 12 fields ending
         * with the counter (14 parts). Old records always get the "default" value in the fifth
         * config slot.
         */
        static WebAppEntry parse(String key, Object savedData) {
            if (!(savedData instanceof String)) {
                return null;
            }
            List<String> parts = StringUtils.split((String)savedData);
            if (parts.isEmpty()) {
                return null;
            }
            try {
                // Versioned records start with "#", which serialize also writes as the first
                // field.
                if (StringUtils.equals("#", parts.get(0))) {
                    // versioned format
                    if (parts.size() > 2) {
                        int version = Integer.parseInt(parts.get(1));
                        if (version == 2) {
                            if (parts.size() == 13) {
                                boolean enabled = Boolean.parseBoolean(parts.get(2));
                                Set<String> packages = new HashSet<>(StringUtils.split(parts.get(12), ';', false));
                                UrlUtils config = new UrlUtils(key,
                                        Integer.parseInt(parts.get(3)), parts.get(4),
                                        parts.get(5), parts.get(6),
                                        WebAppUtils.checkType(Byte.parseByte(parts.get(7))),
                                        WebAppUtils.checkKind(Byte.parseByte(parts.get(8))),
                                        Integer.parseInt(parts.get(9)),
                                        parts.get(10), parts.get(11), packages);
                                return new WebAppEntry(config, enabled);
                            }
                        } else if (version == 3 || version == 4) {
                            if (parts.size() == 14) {
                                boolean enabled = Boolean.parseBoolean(parts.get(2));
                                Set<String> packages = new HashSet<>(StringUtils.split(parts.get(12), ';', false));
                                int flags = 0;
                                // Records written as version 3 for these two ids get bit 32 added
                                // to their stored flags. Version 4 records are read unchanged.
                                if (version == 3 && (StringUtils.equals(key, "debug_any_url")
                                        || StringUtils.equals(key, "freebasics"))) {
                                    flags |= 32;
                                }
                                UrlUtils config = new UrlUtils(key,
                                        Integer.parseInt(parts.get(3)), parts.get(4),
                                        parts.get(5), parts.get(6),
                                        WebAppUtils.checkType(Byte.parseByte(parts.get(7))),
                                        WebAppUtils.checkKind(Byte.parseByte(parts.get(8))),
                                        Integer.parseInt(parts.get(9)) | flags,
                                        parts.get(10), parts.get(11), packages);
                                return new WebAppEntry(config, enabled, Long.parseLong(parts.get(13)));
                            }
                        }
                    }
                } else {
                    // old format
                    if (parts.size() == 10) {
                        boolean enabled = Boolean.parseBoolean(parts.get(0));
                        Set<String> packages = new HashSet<>(StringUtils.split(parts.get(9), ';', false));
                        // The old layout has no field for the fifth value, so "default" is used,
                        // matching putDefaultApp.
                        UrlUtils config = new UrlUtils(key, Integer.parseInt(parts.get(1)),
                                parts.get(2), parts.get(3), "default",
                                WebAppUtils.checkType(Byte.parseByte(parts.get(4))),
                                WebAppUtils.checkKind(Byte.parseByte(parts.get(5))),
                                Integer.parseInt(parts.get(6)),
                                parts.get(7), parts.get(8), packages);
                        return new WebAppEntry(config, enabled);
                    }
                }
            } catch (Exception e) {
                // skip
            }
            return null;
        }

        /**
         * Writes "#", the version 4 and the 12 fields that parse reads back for versions 3 and 4,
         * for 14 parts in all. Packages are joined with ';', and parse splits them the same way.
         */
        String serialize() {
            return StringUtils.joinFields("#", 4, enabled, config.affinity, config.name, config.url, config.version,
                    config.type, config.kind, config.flags, config.imageUrl, config.iconPath,
                    TextUtils.join(";", config.packages), counter);
        }
    }

    private static WebAppManager instance;

    final UpdateScheduler loader = new WebAppsRefresher(this, "com.opera.max.web_apps");
    /**
     * Published as an unmodifiable view by refreshPreInstalled. It is read without locks from the
     * receiver, the refresher and public getters.
     */
    volatile Map webApps;
    /**
     * Cache of per-app settings keyed by app id. Each change is also written to prefs under id +
     * "#settings".
     */
    private final Map settingsByName = new HashMap();
    private final TimerRegistry settingsNotifier = new TimerRegistry();
    private final TimerRegistry usageNotifier = new TimerRegistry();
    /**
     * One slot per WebAppAffinity value, in declaration order. The table persists as
     * "name;counter;" pairs through webAppAffinities.
     */
    private final PriorityGroup[] priorityGroups = new PriorityGroup[WebAppAffinity.values().length];
    private final ServerConnection.Listener serverListener = new ServerListener(this);
    private final ClientConfiguration.ConfigListener networkListener = new NetworkListener(this);
    /**
     * Static and volatile so the static getters read the latest value without holding the
     * instance.
     */
    private static volatile AppManager.AppInfo webState;
    private static volatile DeviceInfo freeBasicsSettings;
    private static volatile ActiveWebApp activeWebApp;
    final FileCache imageCache;

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the settings-changed broadcast is handled, and only for ids present in the
            // current app map. An unchanged copy is ignored, so a repeated broadcast does not
            // rewrite prefs or notify listeners again.
            if (StringUtils.equals(intent.getAction(), DeviceInfo.getChangedAction(context))) {
                DeviceInfo settings = DeviceInfo.fromIntent(intent);
                if (settings != null && webApps.get(settings.id) != null) {
                    DeviceInfo oldSettings = (DeviceInfo)settingsByName.get(settings.id);
                    if (oldSettings == null || !oldSettings.isSameAs(settings)) {
                        if (oldSettings != null) {
                            // The network state is refreshed only when the enabled state or mode
                            // flips. A first record with no previous copy skips this step.
                            if (oldSettings.isEnabled() != settings.isEnabled()
                                    || oldSettings.getMode() != settings.getMode()) {
                                WebUsageManager.getInstance(context).getNetworkState().refresh();
                            }
                        }
                        settingsByName.put(settings.id, settings);
                        getPrefs().edit()
                                .putString(settings.id + "#settings", settings.serialize()).apply();
                        // Stored settings may belong to the app behind webState, so the cached
                        // copy is compared and listeners are notified if it changed.
                        updateFreeBasics();
                    }
                }
            }
        }
    };

    private WebAppManager() {
        final Map apps = loadSettings();
        // The non-short-circuit '|' makes all three adders run even after one returns true. With
        // '||', a missing entry for the first app would stop the other two from being added.
        if (addFacebook(apps) | addInstagram(apps, 2) | addWikipedia(apps, 3)) {
            saveAll(apps);
        }
        // Must run before anything reads getApps or getSettings, because it is what assigns
        // webApps.
        refreshPreInstalled(apps);
        loadSettingsCache();
        initPriorityGroups();
        imageCache = new FileCache("");
    }

    public static synchronized WebAppManager getInstance() {
        if (instance == null) {
            instance = new WebAppManager();
        }
        return instance;
    }

    public static boolean isEnabled(String package_name) {
        DeviceInfo settings = getInstance().getSettings(package_name);
        return settings != null && settings.isEnabled();
    }

    /**
     * Each stored key is an app id except the "#settings" and "!server_config" records. Any record
     * that fails to parse clears the stored webAppsEtag value.
     */
    private static Map loadSettings() {
        Map result = new HashMap();
        Map data = getPrefs().getAll();
        if (data != null && !data.isEmpty()) {
            for (Object i : data.entrySet()) {
                Map.Entry e = (Map.Entry)i;
                String key = (String)e.getKey();
                if (StringUtils.isEmpty(key)
                        || key.endsWith("#settings")
                        || key.startsWith("!server_config")) {
                    // skip
                } else {
                    WebAppEntry parsed = WebAppEntry.parse(key, e.getValue());
                    if (parsed == null) {
                        SettingsFacade.getSettings().webAppsEtag.setValue("");
                    } else {
                        result.put(key, parsed);
                    }
                }
            }
        }
        return result;
    }

    private void initPriorityGroups() {
        // Item 2*i is the package and item 2*i+1 the counter for slot i. For example,
        // "a;100;;;b;200;" fills slot 0 with a/100, leaves slot 1 empty and fills slot 2 with
        // b/200. Slots beyond the stored items stay empty.
        List<String> items = StringUtils.split(SettingsFacade.getSettings().webAppAffinities.getValue(), ';', true);
        WebAppAffinity[] affinities = WebAppAffinity.values();
        for (int i = 0; i < affinities.length; ++i) {
            priorityGroups[i] = new PriorityGroup(affinities[i]);
            if (i * 2 + 1 < items.size()) {
                priorityGroups[i].load(items.get(i * 2), items.get(i * 2 + 1));
            }
        }
    }

    private void loadSettingsCache() {
        Map data = getPrefs().getAll();
        if (data != null && !data.isEmpty()) {
            for (Object i : data.entrySet()) {
                Map.Entry e = (Map.Entry)i;
                String key = (String)e.getKey();
                // "#settings" is 9 characters, so length > 9 guarantees a non-empty id after
                // stripping: "news#settings" becomes "news". A record is cached only when its
                // parsed id matches that key.
                if (!StringUtils.isEmpty(key) && key.endsWith("#settings") && key.length() > 9) {
                    key = key.substring(0, key.length() - 9);
                    DeviceInfo settings = parseSettings(e.getValue());
                    if (settings != null && StringUtils.equals(key, settings.id)) {
                        settingsByName.put(key, settings);
                    }
                }
            }
        }
    }

    static boolean isPreInstalled(UrlUtils webApp) {
        return webApp.isPreInstalled();
    }

    private void saveApp(WebAppEntry webApp) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString(webApp.config.id, webApp.serialize());
        e.apply();
    }

    private void saveAll(Map webApps) {
        SharedPreferences.Editor e = getPrefs().edit();
        for (WebAppEntry webApp :((Map<String, WebAppEntry>)webApps).values()) {
            e.putString(webApp.config.id, webApp.serialize());
        }
        e.apply();
    }

    private void savePriorityGroups() {
        // An empty slot is written as ";;" so that later slots keep their 2*i offsets when
        // initPriorityGroups reads the string back.
        StringBuilder sb = new StringBuilder();
        for (PriorityGroup group : priorityGroups) {
            String name = group.getPackageName();
            if (StringUtils.isEmpty(name)) {
                sb.append(';');
                sb.append(';');
            } else {
                sb.append(name);
                sb.append(';');
                sb.append(group.getCounter());
                sb.append(';');
            }
        }
        SettingsFacade.getSettings().webAppAffinities.setValue(sb.toString());
    }

    /**
     * Renders a drawable resource to an app-icon-sized PNG under files/WebApps/preloaded and
     * returns its path. A file that already exists is reused without redrawing. A resource id of 0
     * and every failure (no directory, null bitmap, failed compress, any exception) return "".
     */
    private static String getPreloadedIconPath(int id) {
        if (id == 0) {
            return "";
        }
        Context context = BoostApplication.getAppContext();
        Resources res = context.getResources();
        FileOutputStream out = null;

        try {
            File dir = new File(context.getFilesDir().getAbsolutePath()
                    + File.separatorChar + "WebApps" + File.separatorChar + "preloaded");
            File file = new File(dir, res.getResourceEntryName(id) + ".png");
            if (file.exists() && file.isFile()) {
                return file.getAbsolutePath();
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return "";
            }
            int size = ActivityUtils.getAppIconSize(context);
            Bitmap bitmap = ActivityUtils.drawableToBitmap(res,
                    DrawableHelper.getDrawable(context, id), size, size);
            if (bitmap == null) {
                return "";
            }
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return "";
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception ignored) {
            return "";
        } finally {
            // Runs on every return path, including the early cache hit, where out is still null.
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Unlike the other two adders, this one also turns an existing disabled entry back on and
     * keeps its counter. That counts as a change, so the caller saves the map.
     */
    private static boolean addFacebook(Map webApps) {
        WebAppEntry app = (WebAppEntry) webApps.get("facebook");
        if (app == null) {
            int flags = 0;
            // Bit 16 is set only when the edition asks for it.
            if (FeatureFlags.getEdition().usesFacebookFlag()) {
                flags |= 16;
            }
            putDefaultApp(webApps, "facebook", 1,
                    "Facebook", "https://m.facebook.com/?ref=s_max_bookmark",
                    (byte) 4, (byte) 3, flags,
                    ResourceIds2.ic_facebook,
                    "com.facebook.katana");
            return true;
        } else if (!app.isEnabled()) {
            UrlUtils config = app.config;
            webApps.put(config.id, new WebAppEntry(config, true, app.counter));
            return true;
        }
        return false;
    }

    private static boolean addInstagram(Map webApps, int affinity) {
        WebAppEntry app = (WebAppEntry) webApps.get("instagram");
        if (app == null) {
            putDefaultApp(webApps, "instagram", affinity,
                    "Instagram", "https://www.instagram.com/?utm_source=samsung_max_sd",
                    (byte) 4, (byte) 3, 0,
                    ResourceIds2.ic_instagram,
                    "com.instagram.android");
            return true;
        }
        return false;
    }

    /**
     * Adds an enabled entry with no imageUrl and the icon from getPreloadedIconPath. That path is
     * "" if rendering fails. A null packages array gives an empty package set.
     */
    private static void putDefaultApp(Map webApps, String id, int affinity,
                                      String name, String url, byte type, byte subtype, int flags,
                                      int iconId, String... packages) {

        Set<String> packageNamesSet = packages != null ?
                new HashSet<String>(Arrays.asList(packages)) :
                Collections.<String>emptySet();

        webApps.put(id, new WebAppEntry(new UrlUtils(id, affinity, name, url,
                "default", WebAppUtils.checkType(type), WebAppUtils.checkKind(subtype), flags,
                null, getPreloadedIconPath(iconId), packageNamesSet), true));
    }


    private static boolean addWikipedia(Map webApps, int affinity) {
        WebAppEntry app = (WebAppEntry) webApps.get("wikipedia");
        if (app == null) {
            putDefaultApp(webApps, "wikipedia", affinity,
                    "Wikipedia", "https://www.wikipedia.org",
                    (byte) 4, (byte) 3, 0,
                    ResourceIds2.ic_wikipedia,
                    "org.wikipedia");
            return true;
        }
        return false;
    }

    /**
     * Triggers an immediate reload only when a target was saved earlier and no longer matches the
     * current one. With nothing saved under "!server_config", nothing happens.
     */
    final void checkServerConfig() {
        ServerConnection.ConnectionTarget current = new ServerConnection.ConnectionTarget();
        ServerConnection.ConnectionTarget saved = ServerConnection.ConnectionTarget.load(getPrefs(),
                "!server_config");
        if (saved != null && !current.matches(saved)) {
            loader.refreshNow();
        }
    }

    /**
     * Saves every entry, publishes the new map, then asks the other components to refresh. This
     * order means they already see the new map when they read getApps.
     */
    final void applyApps(Map map) {
        saveAll(map);
        refreshPreInstalled(map);
        AppManager.getInstance(BoostApplication.getAppContext()).refreshWebApps();
        WebAppBadges.getInstance().refresh();
        UltraAppOverlayActivity.cancelInactiveNotifications();
    }

    public static void onServerConfigChanged(WebAppManager manager) {
        manager.checkServerConfig();
    }

    public static void onPackagesChanged(WebAppManager manager) {
        manager.refreshWebAppPackages();
    }

    private void refreshWebAppPackages() {
        WebAppUtils.updatePackages(BoostApplication.getAppContext());
    }

    private void refreshPreInstalled(Map apps) {
        // The view wraps apps without copying it, so callers must not change apps after passing it
        // here. Shortcut installation below runs only outside sandboxed builds.
        webApps = Collections.unmodifiableMap(apps);
        if (!FeatureFlags.sandboxed) {
            List<String> installed = BoostManager.getWebviewShortcuts();
            if (!Clock.isEmpty(installed)) {
                for (String name : installed) {
                    WebAppEntry entry = (WebAppEntry)apps.get(name);
                    // Only shortcut names with a known entry that can be installed and is not yet
                    // installed are installed, so repeated calls do not install twice.
                    if (entry != null && entry.canInstall() && BitUtils.isApiAvailable()
                            && !WebAppUtils.isInstalled(entry.config)) {
                        WebAppUtils.install(BoostApplication.getAppContext(),
                                entry.config,
                                "PRE_INSTALLED", false);
                    }
                }
            }
        }
    }

    static SharedPreferences getPrefs() {
        return BoostApplication.getAppContext().getSharedPreferences("com.opera.max.web_apps",
                Context.MODE_PRIVATE);
    }

    /**
     * Expects exactly 5 fields: id, kind byte and three integers. Any other count or a bad number
     * returns null.
     */
    private static DeviceInfo parseSettings(Object data) {
        if (data instanceof String) {
            List<String> parts = StringUtils.split((String)data);
            if (parts.size() == 5) {
                try {
                    return new DeviceInfo(parts.get(0),
                            WebAppUtils.checkKind(Byte.parseByte(parts.get(1))),
                            Counters.of(Integer.parseInt(parts.get(2)),
                                    Integer.parseInt(parts.get(3)),
                                    Integer.parseInt(parts.get(4))));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
        }
        return null;
    }

    /**
     * Notifies settings listeners only when the settings for the webState app differ from the last
     * copy seen. Nothing happens before setWebState supplies a state.
     */
    private void updateFreeBasics() {
        if (webState != null) {
            WebAppEntry freeBasics = webState.getWebAppEntry();
            if (freeBasics != null) {
                DeviceInfo settings = getSettings(freeBasics.config.id);
                if (settings != null && (freeBasicsSettings == null
                        || !settings.isSameAs(freeBasicsSettings))) {
                    freeBasicsSettings = settings;
                    settingsNotifier.notifyListeners();
                }
            }
        }
    }

    public static WebAppEntry getFreeBasics() {
        return (WebAppEntry) getInstance().getApps().get("freebasics");
    }

    public static DeviceInfo getFreeBasicsSettings() {
        return freeBasicsSettings;
    }

    /** The web app last resumed in a web view, or null before any. */
    public static ActiveWebApp getActiveWebApp() {
        return activeWebApp;
    }

    static void setActiveWebApp(String appId, boolean background) {
        activeWebApp = new ActiveWebApp(appId, background);
    }

    public static int getWebStateUid() {
        // The volatile field is read once so the null check and getUid use the same object.
        AppManager.AppInfo state = webState;
        return state != null ? state.getUid() : 0;
    }

    void setWebState(AppManager.AppInfo state) {
        webState = state;
        updateFreeBasics();
    }

    public void start() {
        loader.start();
        Context context = BoostApplication.getAppContext();
        BitUtils.registerReceiver(context, settingsReceiver, new IntentFilter(
                DeviceInfo.getChangedAction(context)), false);
        ServerConnection.getInstance().addListener(serverListener, Looper.getMainLooper());
        ClientConfiguration.getInstance().addListener(networkListener);
        refreshWebAppPackages();
        checkServerConfig();
        if (FeatureFlags.supportsWifi
                && !FeatureFlags.sandboxed) {
            WebAppUtils.sync(context, "onStart");
        }
    }

    public void stop() {
        Context context = BoostApplication.getAppContext();
        ClientConfiguration.getInstance().removeListener(networkListener);
        ServerConnection.getInstance().removeListener(serverListener);
        context.unregisterReceiver(settingsReceiver);
        loader.stop();
    }

    public void removeSettingsListener(SettingsListener listener) {
        settingsNotifier.removeListener(listener);
    }

    public void addSettingsListener(SettingsListener listener) {
        settingsNotifier.addListener(new SettingsNotifyTask(listener));
    }

    public void addListener(SettingsListener listener) {
        addSettingsListener(listener);
    }

    public void removeListener(SettingsListener listener) {
        removeSettingsListener(listener);
    }

    public void removeUsageListener(UsageListener listener) {
        usageNotifier.removeListener(listener);
    }

    public void addUsageListener(UsageListener listener) {
        usageNotifier.addListener(new UsageNotifyTask(listener));
    }

    public Map getApps() {
        return webApps;
    }

    /**
     * Returns null for ids not in the app map. On first access it creates a settings record from
     * the app's kind, caches it and persists it, so later calls return the same object.
     */
    public DeviceInfo getSettings(String webAppName) {
        WebAppEntry webApp = (WebAppEntry) webApps.get(webAppName);
        if (webApp == null) {
            return null;
        }
        DeviceInfo settings = (DeviceInfo)settingsByName.get(webAppName);
        if (settings == null) {
            settings = new DeviceInfo(webAppName, webApp.config.kind);
            settingsByName.put(webAppName, settings);
            getPrefs().edit().putString(webAppName + "#settings", settings.serialize()).apply();
        }
        return settings;
    }

    /**
     * First reuses the slot already holding this package, then fills the first empty slot, then
     * takes the slot with the smallest counter. With full slots x@100 and y@50, a new package z
     * takes y's slot. Every branch stamps the slot with the current time and saves the table.
     */
    public WebAppAffinity chooseWebApp(String excludePackage) {
        // Look for the group already holding the supplied package
        for (PriorityGroup group : priorityGroups) {
            if (group.hasPackage(excludePackage)) {
                return group.touch();
            }
        }
        // Look for the first empty group
        for (PriorityGroup group : priorityGroups) {
            if (group.isEmpty()) {
                return group.assign(excludePackage);
            }
        }
        // Replace the oldest group
        PriorityGroup oldest = null;
        for (PriorityGroup group : priorityGroups) {
            if (oldest == null || group.isOlderThan(oldest)) {
                oldest = group;
            }
        }
        if (oldest != null) {
            return oldest.assign(excludePackage);
        } else {
            // Reached only when the slot table has no entries.
            return WebAppAffinity.AFFINITY0;
        }
    }

    /**
     * lastUsed is updated for every known app. The counter stops at Long.MAX_VALUE to avoid
     * wrapping, and only an actual increment saves the entry and notifies usage listeners.
     */
    void incrementCounter(String webAppName) {
        WebAppEntry app = (WebAppEntry) webApps.get(webAppName);
        if (app != null) {
            app.lastUsed = System.currentTimeMillis();
        }
        if (app != null && app.counter < Long.MAX_VALUE) {
            app.counter++;
            saveApp(app);
            usageNotifier.notifyListeners();
        }
    }

    /**
     * One affinity slot. packageName null means empty. counter holds the wall-clock time of the
     * last touch, or the value loaded from prefs.
     */
    private class PriorityGroup {
        private final WebAppAffinity affinity;
        private String packageName;
        private long counter;

        PriorityGroup(WebAppAffinity affinity) {
            this.affinity = affinity;
        }

        long getCounter() {
            return counter;
        }

        String getPackageName() {
            return packageName;
        }

        boolean isEmpty() {
            return packageName == null;
        }

        /**
         * A slot is loaded only for a non-empty name with a positive numeric counter. Anything
         * else leaves it empty.
         */
        void load(String packageName, String counter) {
            if (!StringUtils.isEmpty(packageName)) {
                try {
                    long count = Long.parseLong(counter);
                    if (count > 0) {
                        this.packageName = packageName;
                        this.counter = count;
                    }
                } catch (NumberFormatException skip) { }
            }
        }

        boolean hasPackage(String packageName) {
            return StringUtils.equals(this.packageName, packageName);
        }

        boolean isOlderThan(PriorityGroup other) {
            return counter < other.counter;
        }

        WebAppAffinity assign(String packageName) {
            this.packageName = packageName;
            return touch();
        }

        WebAppAffinity touch() {
            counter = System.currentTimeMillis();
            savePriorityGroups();
            return affinity;
        }
    }

    private static class SettingsNotifyTask extends ListenerTask {
        SettingsNotifyTask(SettingsListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((SettingsListener)getListener()).onSettingsChanged();
        }
    }

    private static class UsageNotifyTask extends ListenerTask {
        UsageNotifyTask(UsageListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((UsageListener)getListener()).onUsageChanged();
        }
    }


}
