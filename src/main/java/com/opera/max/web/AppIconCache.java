/*
 * Resolves an icon Drawable for an app uid and keeps recent results in a per-instance LruCache.
 * Each instance registers with a process-wide SharedIconSource, which holds weak references to the
 * live caches, so a miss in one cache can be served from another before the package manager or a
 * web app's config is asked. The default and fallback drawables are also handed out through weak
 * references, so instances created while one is still reachable share the same object. release()
 * must be the last call, since getIcon and resizeCache dereference the fields it nulls.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.util.Preconditions;
import com.opera.max.webapps.WebAppManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.resources.ResourceIds2;
import app.ui.ActivityUtils;

public class AppIconCache {
    /**
     * Returned for uids the static AppManager check rejects, and cached for any uid whose icon
     * cannot be loaded.
     */
    private Drawable defaultIcon;
    private final Drawable fallbackIcon;
    private PackageManager packageManager;
    private LruCache<Integer, Drawable> iconCache;

    public AppIconCache(Context context, int maxSize) {
        AppManager.init(context);
        // Taken from the application context so the cache does not keep the passed context alive.
        packageManager = context.getApplicationContext().getPackageManager();
        defaultIcon = SharedIconSource.getInstance().loadDefaultIcon(context);
        fallbackIcon = SharedIconSource.getInstance().loadFallbackIcon(context);

        // LruCache's default sizeOf counts each entry as 1, so maxSize is a number of icons.
        iconCache = new LruCache<>(maxSize);

        SharedIconSource.getInstance().addClient(this);
    }

    public static Drawable getSharedDefaultIcon(Context context) {
        return SharedIconSource.getInstance().loadDefaultIcon(context);
    }

    public void clearCache() {
        iconCache.evictAll();
    }

    public void release() {
        SharedIconSource.getInstance().removeClientIcon(this);

        iconCache.evictAll();
        iconCache = null;
        defaultIcon = null;
        packageManager = null;
    }

    /**
     * Checks in order: the static no-uid test, the manager's no-uid test, this cache, the other
     * registered caches, and finally the app's own icon source. Icons found in another cache are
     * returned without being copied into this one.
     */
    public Drawable getIcon(int uid) {
        if (AppManager.isNoUid(uid))
            return defaultIcon;

        if (AppManager.getInstance().isNoUid(uid))
            return fallbackIcon;

        Drawable drawable = iconCache.get(uid);
        if (drawable != null)
            return drawable;

        drawable = SharedIconSource.getInstance().findIconInClients(uid, this);
        if (drawable != null)
            return drawable;

        AppManager.AppInfo appInfo = AppManager.getInstance().getAppByUid(uid);
        // The null test below still guards the lookup if check returns normally.
        Preconditions.check(appInfo != null);
        if (appInfo != null && !appInfo.isRemoved()) {
            if (appInfo.isWebApp()) {
                WebAppManager.WebAppEntry webAppEntry = appInfo.getWebAppEntry();
                if (webAppEntry != null) {
                    drawable = webAppEntry.config.getDrawable(BoostApplication.getAppContext());
                }
            } else {
                try {
                    // A NameNotFoundException leaves drawable null, so defaultIcon is used.
                    drawable = packageManager.getApplicationIcon(appInfo.getPackageName());
                } catch (PackageManager.NameNotFoundException ignored) {
                    // falls back to the default icon below
                }
            }
        }

        if (drawable == null)
            drawable = defaultIcon;

        // Misses are cached too, so a removed or missing app keeps showing defaultIcon until it is
        // evicted or clearCache runs.
        iconCache.put(uid, drawable);

        return drawable;
    }

    public Drawable getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Only grows the cache, with 4 spare slots: needing 20 with a max of 16 gives a capacity of
     * 24. LruCache.snapshot is ordered from least to most recently accessed, so reinserting keeps
     * the eviction order.
     */
    public void resizeCache(int newSlotsNeeded) {
        if (newSlotsNeeded > iconCache.maxSize()) {
            LruCache<Integer, Drawable> newCache = new LruCache<>(newSlotsNeeded + 4);

            Map<Integer, Drawable> cacheSnapshot = iconCache.snapshot();
            Preconditions.check(cacheSnapshot != null);
            if (cacheSnapshot != null)
                for (Map.Entry<Integer, Drawable> entry : cacheSnapshot.entrySet())
                    newCache.put(entry.getKey(), entry.getValue());

            iconCache.evictAll();
            iconCache = newCache;
        }
    }

    private static class SharedIconSource {
        private static SharedIconSource instance;

        public static SharedIconSource getInstance() {
            if (instance == null)
                instance = new SharedIconSource();
            return instance;
        }

        private final List<WeakReference<AppIconCache>> clients = new ArrayList<>();

        // Drops cleared references and the given client
        private void removeClient(AppIconCache keep) {
            for (int i = 0; i < clients.size(); i++) {
                WeakReference<AppIconCache> weakRef = clients.get(i);
                AppIconCache cache = weakRef.get();
                if (cache == null || cache == keep) {
                    weakRef.clear();
                    clients.remove(i);
                    i--;
                }
            }
        }

        public void addClient(AppIconCache client) {
            removeClient(null);
            clients.add(new WeakReference<>(client));
        }

        public void removeClientIcon(AppIconCache client) {
            removeClient(client);
        }

        /**
         * Prunes cleared references first, then returns the first hit in registration order,
         * skipping the asking cache.
         */
        public Drawable findIconInClients(int uid, AppIconCache skipClient) {
            removeClient(null);

            for (WeakReference<AppIconCache> weakRef : clients) {
                AppIconCache client = weakRef.get();
                Preconditions.check(client != null);
                if (client != null && client != skipClient) {
                    Preconditions.check(client.iconCache != null);
                    if (client.iconCache != null) {
                        Drawable icon = client.iconCache.get(uid);
                        if (icon != null)
                            return icon;
                    }
                }
            }

            return null;
        }

        private WeakReference<Drawable> cachedDefault;

        /**
         * Reloads only after every strong holder has let the last icon go; otherwise all callers
         * receive the same Drawable.
         */
        public Drawable loadDefaultIcon(Context context) {
            Drawable icon = cachedDefault != null ? cachedDefault.get() : null;
            if (icon == null) {
                icon = ActivityUtils.getDefaultAppIcon(context);
                cachedDefault = new WeakReference<>(icon);
            }
            return icon;
        }

        private WeakReference<Drawable> cachedFallback;

        public Drawable loadFallbackIcon(Context context) {
            Drawable icon = cachedFallback != null ? cachedFallback.get() : null;
            if (icon == null) {
                icon = ContextCompat.getDrawable(context.getApplicationContext(),
                        ResourceIds2.app_icon_fallback);
                cachedFallback = new WeakReference<>(icon);
            }
            return icon;
        }
    }
}
