/*
 * Refreshes the web-app list from the server for WebAppManager on the schedule set by
 * UpdateScheduler. startRefresh takes a snapshot of the enabled configs and runs one background
 * task at a time. The task fetches the list, turns image URLs into local icon files and returns a
 * LoadResult. On the main thread, onPostExecute stores any new server target and compares the
 * fetched set with the current map. If they differ, it builds a merged map, evicts image-cache
 * files no longer referenced and hands the map to applyApps.
 */
package com.opera.max.webapps;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.WebSettings;

import app.ui.ActivityUtils;
import app.ui.StringUtils;
import model.UrlUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.UpdateScheduler;
import com.opera.max.util.FileCache;
import com.opera.max.util.PngResizer;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TurboClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class WebAppsRefresher extends UpdateScheduler {
    final WebAppManager manager;
    private ConfigLoadTask task;

    WebAppsRefresher(WebAppManager manager, String prefsName) {
        super(prefsName);
        this.manager = manager;
    }

    /**
     * Clears task as well as cancelling it, so a later startRefresh can start a new one.
     */
    @Override
    protected void cancelRefresh() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    protected void startRefresh() {
        // Ignored while a task is running. The field is cleared in onPostExecute or cancelRefresh.
        if (task == null) {
            task = new ConfigLoadTask(manager.getApps().values());
            task.execute();
        }
    }

    /**
     * Either a success (config, apps keyed by id, timestamp) or a failure holding only the
     * exception.
     */
    class LoadResult {
        final ServerConnection.ConnectionTarget config;
        final Map apps;
        final Exception error;
        final long timestamp;

        LoadResult(ServerConnection.ConnectionTarget config, Map apps, long timestamp) {
            this.config = config;
            this.apps = apps;
            this.timestamp = timestamp;
            this.error = null;
        }

        LoadResult(Exception error) {
            this.config = null;
            this.apps = null;
            this.timestamp = 0;
            this.error = error;
        }

    }

    class ConfigLoadTask extends AsyncTask<Void, Void, LoadResult> {
        final ArrayList<UrlUtils> installedApps;
        final String userAgent;
        private volatile ServerConnection.ConnectionInfo responseConfig;

        /**
         * Runs on the calling thread, so the snapshot and user agent are fixed before the
         * background work starts. Disabled entries are left out. If the user-agent lookup throws,
         * the agent is "".
         */
        ConfigLoadTask(Collection<WebAppManager.WebAppEntry> installedApps) {
            this.installedApps = new ArrayList<>(installedApps.size());
            for (WebAppManager.WebAppEntry webApp : installedApps) {
                if (webApp.isEnabled()) {
                    this.installedApps.add(webApp.config);
                }
            }

            String result = "";
            try {
                result = WebSettings.getDefaultUserAgent(BoostApplication.getAppContext());
            } catch (Throwable ignore) { }
            this.userAgent = result;
        }

        @Override
        protected LoadResult doInBackground(Void... params) {
            return doFetch(params);
        }

        /**
         * Reads the stored etag before fetching and writes that value back if the fetch throws. If
         * the server returns no app list, the snapshot of installed apps is re-resolved instead.
         * On failure, the last config response is kept for onPostExecute.
         */
        protected LoadResult doFetch(Void... params) {
            AppSettings settings = AppSettings.peekInstance();
            String data = null;
            if (settings != null) {
                data = settings.webAppsEtag.getValue();
            }
            try {
                ConfigFetcher fetcher = new ConfigFetcher(userAgent);
                ConfigFetcher.Result result = fetcher.fetch();
                ArrayList<UrlUtils> webApps = result.webApps;
                if (webApps != null) {
                    webApps = resolveIcons(webApps);
                } else {
                    webApps = resolveIcons(installedApps);
                }
                // Keyed by id, so a later duplicate id replaces an earlier one.
                Map map = new HashMap();
                for (UrlUtils webApp : webApps) {
                    map.put(webApp.id, webApp);
                }
                return new LoadResult(result.config, map, result.timestamp);
            } catch (Exception e) {
                if (settings != null) {
                    settings.webAppsEtag.setValue(data);
                }
                responseConfig = TurboClient.getInstance().getLastConfigResponse();
                return new LoadResult(e);
            }
        }

        @Override
        protected void onPostExecute(LoadResult response) {
            // Cleared first so that refreshNow below can start a new task.
            task = null;
            // Success passes its timestamp and failure passes its error. The rest runs only when
            // isChanged returns true.
            if (isChanged(response != null ? response.error : null,
                    response != null && response.error == null ? response.timestamp : 0)) {
                if (response != null) {
                    if (response.config != null) {
                        SharedPreferences.Editor editor = WebAppManager.getPrefs().edit();
                        response.config.save(editor, "!server_config");
                        editor.apply();
                        manager.checkServerConfig();
                    } else if (responseConfig != null) {
                        ServerConnection.ConnectionTarget saved = new ServerConnection.ConnectionTarget();
                        // After a failure, a reload is requested if the config in the last server
                        // response differs from the current target.
                        if (!saved.matches(responseConfig.config)) {
                            manager.loader.refreshNow();
                        }
                    }
                }

                Map apps = response != null ? response.apps : null;
                if (apps != null) {
                    // The map counts as changed if any fetched app is missing, disabled or
                    // different locally, or if any enabled, non-pre-installed local app is absent
                    // from the fetch. Otherwise nothing is rebuilt.
                    boolean changed = false;
                    for (UrlUtils webApp : ((Map<String, UrlUtils>)apps).values()) {
                        WebAppManager.WebAppEntry entry = (WebAppManager.WebAppEntry) manager.webApps.get(webApp.id);
                        if (entry == null || !entry.isEnabled() || !entry.config.isSameAs(webApp)) {
                            changed = true;
                            break;
                        }
                    }
                    if (!changed) {
                        for (WebAppManager.WebAppEntry entry :
                                ((Map<String, WebAppManager.WebAppEntry>) manager.webApps).values()) {
                            if (entry.isEnabled() && !apps.containsKey(entry.config.id)
                                    && !WebAppManager.isPreInstalled(entry.config)) {
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (changed) {
                        Map webApps = new HashMap(manager.webApps.size());
                        // Every current imageUrl starts as stale and is removed once an entry in
                        // the new map still uses it. For example, old {a:img1, b:img2} and fetched
                        // {a:img3} leave img1 stale: b is kept, so img2 is removed from the set.
                        Set<String> staleImages = new HashSet<>(manager.webApps.size());
                        for (WebAppManager.WebAppEntry entry :
                                ((Map<String, WebAppManager.WebAppEntry>) manager.webApps).values()) {
                            if (!StringUtils.isEmpty(entry.config.imageUrl)) {
                                staleImages.add(entry.config.imageUrl);
                            }
                        }
                        for (UrlUtils webApp : ((Map<String, UrlUtils>)apps).values()) {
                            WebAppManager.WebAppEntry old = (WebAppManager.WebAppEntry) manager.webApps.get(webApp.id);
                            long counter = old == null ? 0 : old.counter;
                            // Fetched apps are always enabled and keep the launch counter of the
                            // entry they replace.
                            webApps.put(webApp.id, new WebAppManager.WebAppEntry(webApp, true, counter));
                            staleImages.remove(webApp.imageUrl);
                        }
                        for (WebAppManager.WebAppEntry webApp :
                                ((Map<String, WebAppManager.WebAppEntry>) manager.webApps).values()) {
                            WebAppManager.WebAppEntry newApp = (WebAppManager.WebAppEntry) webApps.get(webApp.config.id);
                            if (newApp == null) {
                                // A local app missing from the fetch is kept but stays enabled
                                // only if it is pre-installed.
                                webApps.put(webApp.config.id, new WebAppManager.WebAppEntry(webApp.config,
                                        WebAppManager.isPreInstalled(webApp.config), webApp.counter));
                                staleImages.remove(webApp.config.imageUrl);
                            } else {
                                // Runtime state is carried over only when the image URL is
                                // unchanged. A new URL starts fresh.
                                if (StringUtils.equals(webApp.config.imageUrl, newApp.config.imageUrl)) {
                                    newApp.config.copyStateFrom(webApp.config);
                                }
                            }
                        }

                        if (!staleImages.isEmpty()) {
                            for (String imageUrl : staleImages) {
                                manager.imageCache.remove(imageUrl);
                            }
                        }

                        manager.applyApps(webApps);
                    }
                }
            }
        }

        /**
         * Entries with no iconPath but an imageUrl are fetched through the image cache, resized to
         * the app-icon size and copied with the local file path. If the cache reports an error,
         * the original entry is kept unchanged.
         */
        private ArrayList<UrlUtils> resolveIcons(ArrayList<UrlUtils> source) {
            ArrayList<UrlUtils> result = new ArrayList<>(source.size());
            int iconSize = ActivityUtils.getAppIconSize(BoostApplication.getAppContext());
            PngResizer resizer = new PngResizer(iconSize, iconSize);

            for (UrlUtils webApp : source) {
                if (StringUtils.isEmpty(webApp.iconPath) && !StringUtils.isEmpty(webApp.imageUrl)) {
                    FileCache.CacheEntry image = manager.imageCache.get(webApp.imageUrl, resizer);
                    if (image.error == null) {
                        UrlUtils copy = new UrlUtils(webApp, image.file.getAbsolutePath());
                        result.add(copy);
                        continue;
                    }
                }
                result.add(webApp);
            }
            return result;
        }
    }
}
