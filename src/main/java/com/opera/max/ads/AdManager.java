package com.opera.max.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import analytics.AnalyticsParam;

import com.opera.max.ads.google.AdManagerImpl;
import com.opera.max.util.Clock;
import com.opera.max.util.MainThread;
import com.opera.max.web.PlanManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The native ads of one ad source: its cached ads, its loading state and the listeners that wait
 * for them. One instance per source, shared by every screen that shows that source. The static
 * part holds the consent providers and the switch that turns all ads off while consent changes.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    public static final boolean debugEnabled = false;
    public static final boolean debugLogging = false;

    private static final Map<AdSource, AdManager> managers = new EnumMap<>(AdSource.class);

    /**
     * Cleared while consent changes; reloadAds sets it again.
     */
    private static boolean adsEnabled = true;

    public static void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Where an ad is shown. The name is written into intents, so a screen opened for a source
     * shows that source's ads.
     */
    public enum AdSource {
        Timeline,
        BoostResult,
        FbSplash,
        AutopilotSplash,
        HomeScreenCarousel1,
        HomeScreenCarousel2,
        HomeScreenCarousel3,
        AddTimeResultCarousel1,
        AddTimeResultCarousel2,
        AddTimeResultCarousel3,
        ResultScreenCarousel1,
        ResultScreenCarousel2,
        ResultScreenCarousel3,
        ChargeScreen,
        LockScreen_Skinny,
        LockScreen_Carousel1,
        LockScreen_Carousel2,
        LockScreen_Carousel3,
        UltraAppSplashMainProcess,
        UltraAppTimelineMainProcess;

        private static final String EXTRA = "com.opera.max.ads.source";

        /** The name of the source's slot, also the ad unit that its loads ask for. */
        public final String key = name();

        public void putIntoIntent(Intent intent) {
            intent.putExtra(EXTRA, name());
        }

        /**
         * A missing or unknown name gives the fallback.
         */
        public static AdSource fromIntent(Intent intent, AdSource fallback) {
            String name = intent != null ? intent.getStringExtra(EXTRA) : null;
            if (name != null) {
                for (AdSource source : values()) {
                    if (source.name().equals(name)) {
                        return source;
                    }
                }
            }
            return fallback;
        }
    }

    /**
     * Fixed placements of the ad server: an id for requests and the most ads one screen shows.
     */
    public enum AdPlacement {
        TIMELINE(1, 3),
        FB_MAXSAVINGS(2, 1);

        private final int id;
        private final int maxAds;

        AdPlacement(int id, int maxAds) {
            this.id = id;
            this.maxAds = maxAds;
        }

        public int getId() {
            return id;
        }

        public int getMaxAds() {
            return maxAds;
        }
    }

    /**
     * Told about a source's ads. Each screen overrides only the calls it cares about.
     */
    public interface AdListener {
        /** The cached ads changed: one arrived, was taken or was dropped. */
        default void onAdsChanged() {
        }

        /** A load ended, with an ad or without one: the cache tells which. */
        default void onAdLoaded() {
        }

        /** A load ended with an ad ready to show. */
        default void onAdReady() {
        }

        /** A load ended without an ad. */
        default void onAdFailed() {
        }

        /** Ads were reloaded; what is shown may be asked for again. */
        default void onAdRetry() {
        }
    }

    /**
     * Told once about the end of one fetch.
     */
    public interface AdFetchListener {
        void onAdLoaded();

        void onAdFailed();
    }

    /**
     * Told about the end of every load of a source, with its result.
     */
    public interface AdCallback {
        void onLoadFinished(AdManager manager, boolean loaded);
    }

    /**
     * A consent provider: tells whether ads may use the user's data and opens the screen that
     * asks.
     */
    public interface AdProvider extends AdUnit, ConsentPrompt {

        enum AdStatus implements AdUnit.State {
            Disabled,
            AdFree,
            None,
            NonPersonalized,
            Personalized;

            @Override
            public boolean isHidden() {
                return this == Disabled;
            }

            @Override
            public boolean isBlocked() {
                return this == AdFree;
            }

            @Override
            public boolean isRequiresConsent() {
                return this == None;
            }

            @Override
            public boolean isRequiresUpdate() {
                return this == NonPersonalized;
            }
        }

        /**
         * How the consent screen is asked for: the default screen or the one of a source, and
         * whether to ask even when the last answer is recent or the device is offline.
         */
        final class ShowOptions {
            public final boolean useDefaultScreen;
            public final AdSource placement;
            public final boolean force;

            public ShowOptions(boolean useDefaultScreen, AdSource placement, boolean force) {
                this.useDefaultScreen = useDefaultScreen;
                this.placement = placement;
                this.force = force;
            }
        }

        AdStatus getAdType();

        int getIconResId();

        String getDescription(Context context);

        int getTitleResId();

        boolean showAd(Activity activity, ShowOptions options);

        boolean canShowAd(Activity activity, ShowOptions options);

        String getActionLabel(Context context);

        @Override
        boolean isEnabled();

        @Override
        default State getState() {
            return getAdType();
        }

        @Override
        default int getTitleRes() {
            return getTitleResId();
        }

        @Override
        default int getIconRes() {
            return getIconResId();
        }

        @Override
        default boolean showConsent(Activity activity, ShowOptions options) {
            return showAd(activity, options);
        }

        @Override
        default boolean shouldShow(Activity activity, ShowOptions options) {
            return canShowAd(activity, options);
        }

        @Override
        default String getTitle(Context context) {
            return context.getString(getTitleResId());
        }

        @Override
        default String getMessage(Context context) {
            return getDescription(context);
        }
    }

    /**
     * A consent provider as the settings screen shows it.
     */
    public interface AdUnit {
        interface State {
            boolean isHidden();

            boolean isBlocked();

            boolean isRequiresConsent();

            boolean isRequiresUpdate();
        }

        final class ConsentStyle {
            private ConsentStyle() {
            }

            public static AdProvider.ShowOptions getDefault() {
                return new AdProvider.ShowOptions(true, null, true);
            }
        }

        boolean isEnabled();

        State getState();

        int getTitleRes();

        int getIconRes();

        boolean showConsent(Activity activity, AdProvider.ShowOptions options);
    }

    /**
     * A consent provider as the lock screen offers it.
     */
    public interface ConsentPrompt {
        final class Trigger {
            private Trigger() {
            }

            public static AdProvider.ShowOptions current() {
                return new AdProvider.ShowOptions(false, AdSource.ChargeScreen, false);
            }
        }

        boolean isEnabled();

        boolean shouldShow(Activity activity, AdProvider.ShowOptions options);

        String getTitle(Context context);

        String getMessage(Context context);
    }

    /**
     * Told when ads were switched off or reloaded, so screens that show ads start over.
     */
    public static final class Registry {
        public interface Listener {
            void onAdsReloaded();
        }

        private static final Registry instance = new Registry();

        private final List<Listener> listeners = new ArrayList<>();

        public static Registry getInstance() {
            return instance;
        }

        public void register(Listener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(Listener listener) {
            listeners.remove(listener);
        }

        void notifyListeners() {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onAdsReloaded();
            }
        }
    }

    /**
     * Remembers when an ad last opened something while the device was locked.
     */
    public static final class AdSessionTracker {
        private static final AdSessionTracker instance = new AdSessionTracker();

        private long lastTrackTime;

        public static AdSessionTracker getInstance() {
            return instance;
        }

        public void track() {
            lastTrackTime = Clock.now();
        }

        public long getLastTrackTime() {
            return lastTrackTime;
        }
    }

    private final AdSource source;
    private final AdManagerImpl google;
    private final List<NativeAd> ads = new ArrayList<>();
    private final List<AdListener> listeners = new ArrayList<>();
    private final List<AdCallback> callbacks = new ArrayList<>();
    private final List<AdFetchListener> fetchListeners = new ArrayList<>();
    private boolean enabled = true;
    private boolean loading;
    private int preloadCount = 1;
    private int clearCount;
    private int loadClearCount;

    private AdManager(AdSource source) {
        this.source = source;
        this.google = new AdManagerImpl(AdConfig.AdPlacementRegistry.getPlacements().get(source.ordinal()));
    }

    public static synchronized AdManager getInstance(AdSource source) {
        AdManager manager = managers.get(source);
        if (manager == null) {
            manager = new AdManager(source);
            managers.put(source, manager);
        }
        return manager;
    }

    public AdSource getSource() {
        return source;
    }

    /**
     * Ads may be loaded only while this source and ads as a whole are on, and the plan shows ads.
     */
    public boolean isAvailable() {
        return enabled && adsEnabled && PlanManager.getInstance().canShowAd(source);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            clearAds();
        }
    }

    /**
     * Keeps this many ads loaded: a load starts when the cache is short.
     */
    public void setPreloadCount(int count) {
        preloadCount = Math.max(1, count);
        load();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isBusy() {
        return loading;
    }

    /**
     * The last load has ended, so the source can take a new request.
     */
    public boolean isLoaded() {
        return !loading;
    }

    /**
     * Drops expired ads first, so the count is what can still be shown.
     */
    public int getAvailableCount() {
        for (int i = ads.size() - 1; i >= 0; i--) {
            if (ads.get(i).isExpired()) {
                ads.remove(i).destroy();
            }
        }
        return ads.size();
    }

    public int getLoadedCount() {
        return ads.size();
    }

    /**
     * The source waits for ads: a load runs, or the cache is short of the preload count.
     */
    public boolean needsRefresh() {
        return isAvailable() && (loading || getAvailableCount() < preloadCount);
    }

    /**
     * The ad at the index, left in the cache; null past the end.
     */
    public NativeAd getAdView(int index) {
        return index >= 0 && index < getAvailableCount() ? ads.get(index) : null;
    }

    /**
     * The first ad that can be shown, left in the cache. The layout type does not choose the ad.
     */
    public NativeAd getAd(int layoutType) {
        return getAdView(0);
    }

    /**
     * The first ad that can be shown, taken out of the cache; a new load refills it.
     */
    public NativeAd takeAd(int layoutType) {
        if (getAvailableCount() == 0) {
            return null;
        }
        NativeAd ad = ads.remove(0);
        notifyAdsChanged();
        load();
        return ad;
    }

    public void addListener(AdListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdListener listener) {
        listeners.remove(listener);
    }

    public void addCallback(AdCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(AdCallback callback) {
        callbacks.remove(callback);
    }

    public boolean canFetchAd() {
        return !loading && isAvailable();
    }

    public void fetchAd(AdFetchListener listener) {
        if (!fetchListeners.contains(listener)) {
            fetchListeners.add(listener);
        }
        load();
    }

    /**
     * Starts a load when the cache is short and none runs: the placement's Google ads manager asks
     * for an ad, and its answer comes later on the main thread. Where ads can't load, the load
     * ends without an ad in the same way.
     */
    public void load() {
        if (loading) {
            return;
        }
        if (!isAvailable() || getAvailableCount() >= preloadCount) {
            finishFetches(getAvailableCount() > 0);
            return;
        }
        loading = true;
        loadClearCount = clearCount;
        log("load : source=" + source);
        if (!google.load()) {
            MainThread.getInstance().getHandler().post(this::onLoadFailed);
        }
    }

    /**
     * Adds an ad that a load brought and tells everyone waiting.
     */
    public void onAdLoaded(NativeAd ad) {
        loading = false;
        if (loadClearCount != clearCount || !isAvailable()) {
            ad.destroy();
            onLoadFailed();
            return;
        }
        ads.add(ad);
        notifyAdsChanged();
        for (AdListener listener : new ArrayList<>(listeners)) {
            listener.onAdLoaded();
            listener.onAdReady();
        }
        notifyCallbacks(true);
        finishFetches(true);
        load();
    }

    public void onLoadFailed() {
        loading = false;
        log("no ad : source=" + source);
        for (AdListener listener : new ArrayList<>(listeners)) {
            listener.onAdLoaded();
            listener.onAdFailed();
        }
        notifyCallbacks(false);
        finishFetches(false);
    }

    private void notifyAdsChanged() {
        for (AdListener listener : new ArrayList<>(listeners)) {
            listener.onAdsChanged();
        }
    }

    private void notifyCallbacks(boolean loaded) {
        for (AdCallback callback : new ArrayList<>(callbacks)) {
            callback.onLoadFinished(this, loaded);
        }
    }

    private void finishFetches(boolean loaded) {
        List<AdFetchListener> pending = new ArrayList<>(fetchListeners);
        fetchListeners.clear();
        for (AdFetchListener listener : pending) {
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailed();
            }
        }
    }

    private void clearAds() {
        clearCount++;
        if (!ads.isEmpty()) {
            for (NativeAd ad : ads) {
                ad.destroy();
            }
            ads.clear();
            notifyAdsChanged();
        }
    }

    /**
     * Off drops every cached ad, since it may have been chosen under the old consent.
     */
    public static synchronized void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        if (!enabled) {
            for (AdManager manager : managers.values()) {
                manager.clearAds();
            }
        }
    }

    /**
     * Turns ads on again after a consent change and lets every screen ask for them anew.
     */
    public static void reloadAds() {
        List<AdManager> all;
        synchronized (AdManager.class) {
            adsEnabled = true;
            all = new ArrayList<>(managers.values());
        }
        for (AdManager manager : all) {
            for (AdListener listener : new ArrayList<>(manager.listeners)) {
                listener.onAdRetry();
            }
        }
        Registry.getInstance().notifyListeners();
    }

    /**
     * The params that an ad's analytics events carry: the placement it was shown in.
     */
    public static Map<AnalyticsParam, String> toAnalyticsParams(NativeAd ad) {
        Map<AnalyticsParam, String> params = new EnumMap<>(AnalyticsParam.class);
        AdConfig.AdPlacement placement = ad.getAdInfo();
        if (placement != null) {
            params.put(AnalyticsParam.CONTEXT, placement.slot.name());
        }
        return params;
    }

    public static void onConsentGranted() {
        log("consent granted");
    }

    /**
     * The consent providers, for the settings screen.
     */
    public static List<AdUnit> getAdUnits() {
        return Collections.singletonList(AdConsentManager.getInstance());
    }

    /**
     * The consent providers, for the lock screen.
     */
    public static List<ConsentPrompt> getConsentPrompts() {
        return Collections.singletonList(AdConsentManager.getInstance());
    }

    /**
     * Opens the consent screen when the provider says it is due. Returns whether it opened.
     */
    public static boolean showConsentIfNeeded(Activity activity, Intent intent) {
        AdProvider.ShowOptions options = new AdProvider.ShowOptions(true,
                AdSource.fromIntent(intent, null), false);
        AdConsentManager consent = AdConsentManager.getInstance();
        return consent.canShowAd(activity, options) && consent.showAd(activity, options);
    }

    /**
     * Asks for consent on behalf of the charge screen, even when the last answer is recent.
     */
    public static boolean showChargeScreenConsent(Activity activity) {
        AdProvider.ShowOptions options = new AdProvider.ShowOptions(false, AdSource.ChargeScreen, true);
        AdConsentManager consent = AdConsentManager.getInstance();
        return consent.canShowAd(activity, options) && consent.showAd(activity, options);
    }

    /**
     * True when the intent was an ad's own launch that a registered rewriter took over.
     */
    public static boolean handleIntent(Activity activity, Intent intent) {
        return intent != null && AdApplicationContext.rewriteIntent(activity, intent);
    }
}
