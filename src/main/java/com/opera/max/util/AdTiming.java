/*
 * Gathers server-tunable flags, counts, delays, URLs and small value objects in one static,
 * non-instantiable holder. Every getter except the Wi-Fi alerts pair reads one key through the
 * getBoolean, getInt, getLong or getString helpers, passing its built-in default, and nothing is
 * cached here. The Wi-Fi alerts switch instead lives in a private SharedPreferences file on the
 * device. Config, AdTimingConfig and Timing bundle several reads into immutable objects built
 * afresh on each call.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * The tunable values of ads, plans, alerts and other timed features. Each one is read from the
 * server's client configuration (ClientConfiguration) under its key, with the default below when
 * the server sent none.
 */
public final class AdTiming {
    /**
     * Name of the device-local preferences file; only the "wifi.alerts" key is read or written in
     * it here.
     */
    private static final String LOCAL_PREFS = "com.opera.max.ad_timing";

    private AdTiming() {
    }

    /** How far the user agreed to ads using their data. */
    public enum ConsentLevel {
        NotRequired,
        Required,
        NonPersonalized,
        Personalized,
        ManagedByIABTCF,
        AdMobBlocked;

        /**
         * Only Required answers true; every other level, NonPersonalized included, answers false.
         */
        public boolean isConsentRequired() {
            return this == Required;
        }

        public boolean isPersonalized() {
            return this == Personalized;
        }

        /**
         * Restricted covers Required, NonPersonalized and AdMobBlocked. NotRequired, Personalized
         * and ManagedByIABTCF are not restricted, so this test alone says nothing of a TCF-managed
         * level; usesIabTcf tells that one apart.
         */
        public boolean isRestricted() {
            return this == Required || this == NonPersonalized || this == AdMobBlocked;
        }

        public boolean usesIabTcf() {
            return this == ManagedByIABTCF;
        }

        /**
         * Gives the same answer as usesIabTcf: true only for ManagedByIABTCF.
         */
        public boolean isTcfEnabled() {
            return usesIabTcf();
        }

        public boolean isAdMobBlocked() {
            return this == AdMobBlocked;
        }
    }

    /** How the end of a rewarded ad is told: a toast after delayMs. */
    public static final class Timing {
        /**
         * Milliseconds before the toast appears; longDuration and centered choose its length and
         * placement.
         */
        public final long delayMs;
        public final boolean longDuration;
        public final boolean centered;

        Timing(long delayMs, boolean longDuration, boolean centered) {
            this.delayMs = delayMs;
            this.longDuration = longDuration;
            this.centered = centered;
        }
    }

    /** Which way the end of a rewarded ad may be told. */
    public enum Status {
        Dialog,
        Toast,
        None;

        /**
         * Exactly one permission per constant: Dialog allows only a dialog, Toast only a toast,
         * and None neither.
         */
        public boolean isDialogAllowed() {
            return this == Dialog;
        }

        public boolean isToastAllowed() {
            return this == Toast;
        }
    }

    /** Refresh and visibility timing of a banner ad. */
    public static final class AdTimingConfig {
        /**
         * All values are milliseconds except maxRefreshCount, which is a count, matching the keys
         * read in getConfig.
         */
        public final long refreshInterval;
        public final int maxRefreshCount;
        public final long minVisibleTime;
        public final long expiryTime;
        public final long hiddenResetDelay;

        AdTimingConfig(long refreshInterval, int maxRefreshCount, long minVisibleTime, long expiryTime,
                long hiddenResetDelay) {
            this.refreshInterval = refreshInterval;
            this.maxRefreshCount = maxRefreshCount;
            this.minVisibleTime = minVisibleTime;
            this.expiryTime = expiryTime;
            this.hiddenResetDelay = hiddenResetDelay;
        }
    }

    /** When repeated connection failures to a country's servers count as failing. */
    public static final class Config {
        /**
         * Times are milliseconds and minCount is a count, as the keys read in load show.
         */
        public final boolean enabled;
        public final long bucketMs;
        public final long windowMs;
        public final int minCount;
        public final long minSpanMs;
        public final long failureTimeoutMs;

        private Config(boolean enabled, long bucketMs, long windowMs, int minCount, long minSpanMs,
                long failureTimeoutMs) {
            this.enabled = enabled;
            this.bucketMs = bucketMs;
            this.windowMs = windowMs;
            this.minCount = minCount;
            this.minSpanMs = minSpanMs;
            this.failureTimeoutMs = failureTimeoutMs;
        }

        public static Config load() {
            // The bucket is raised to at least 1 ms, so a server value of 0 or below becomes 1,
            // while an absent key gives 60000. The other five values are taken as read.
            return new Config(getBoolean("country.retry.enabled", true),
                    Math.max(1L, getLong("country.retry.bucket.ms", 60000L)),
                    getLong("country.retry.window.ms", 600000L),
                    getInt("country.retry.min.count", 3),
                    getLong("country.retry.min.span.ms", 120000L),
                    getLong("country.retry.failure.timeout.ms", 30000L));
        }

        /** The configuration read again, or null when nothing in it changed. */
        public static Config reloadIfChanged(Config old) {
            Config config = load();
            // With no old config, same is false and the fresh one is returned. Otherwise all six
            // fields must match for a null result. For example, an old windowMs of 600000 against
            // a new 300000 returns the new object.
            boolean same = old != null && old.enabled == config.enabled && old.bucketMs == config.bucketMs
                    && old.windowMs == config.windowMs && old.minCount == config.minCount
                    && old.minSpanMs == config.minSpanMs && old.failureTimeoutMs == config.failureTimeoutMs;
            return same ? null : config;
        }
    }

    /**
     * Every helper fetches the ClientConfiguration singleton on each call instead of holding it.
     */
    private static boolean getBoolean(String key, boolean defValue) {
        return ClientConfiguration.getInstance().getBoolean(key, defValue);
    }

    private static int getInt(String key, int defValue) {
        return ClientConfiguration.getInstance().getInt(key, defValue);
    }

    private static long getLong(String key, long defValue) {
        return ClientConfiguration.getInstance().getInt(key, (int) defValue);
    }

    private static String getString(String key, String defValue) {
        return ClientConfiguration.getInstance().getString(key, defValue);
    }

    /**
     * Opened on each call from the application context in private mode. It keeps the user's Wi-Fi
     * alerts switch apart from the server values.
     */
    private static SharedPreferences localPrefs() {
        return BoostApplication.getAppContext().getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        // Boolean switches default either way: this one and the other false-default flags stay off
        // unless the server sends true, while the true-default ones stay on unless it sends false.
        return getBoolean("ad.timing.enabled", false);
    }

    public static boolean isAdTimingEnabled() {
        return getBoolean("wifi.alerts.timing.enabled", true);
    }

    public static boolean isAvailable() {
        return getBoolean("facebook.autoplay.available", false);
    }

    public static boolean isReady() {
        return getBoolean("login.prompt.enabled", true);
    }

    public static boolean areAdsSupported() {
        return getBoolean("ads.supported", true);
    }

    public static boolean isLimited() {
        return getBoolean("ads.native.limited", false);
    }

    public static boolean isTokenDeletionEnabled() {
        return getBoolean("token.deletion.enabled", false);
    }

    public static boolean isSavingAllowed() {
        return getBoolean("turbo.savings.allowed", true);
    }

    public static boolean isTurboAvailable() {
        return getBoolean("turbo.available", true);
    }

    public static boolean canFreezeVpn() {
        return getBoolean("vpn.freeze.allowed", false);
    }

    public static boolean prefersIconsOnly() {
        return getBoolean("charge.screen.icons.only", false);
    }

    public static boolean isSystemWallpaperEnabled() {
        return getBoolean("lockscreen.wallpaper.system", true);
    }

    public static boolean isUserWallpaperEnabled() {
        return getBoolean("lockscreen.wallpaper.user", true);
    }

    public static boolean sortByDuration() {
        return getBoolean("plans.sort.by.duration", true);
    }

    public static boolean groupsNonAndroidPlans() {
        return getBoolean("plans.group.non.android", true);
    }

    public static boolean sortsPlansByPrice() {
        return getBoolean("plans.sort.by.price", true);
    }

    /** The user's own switch for Wi-Fi alerts, kept on the device. */
    public static boolean isWifiAlertsEnabled() {
        // Defaults to true, so alerts stay on until setWifiAlerts(false) has been called.
        return localPrefs().getBoolean("wifi.alerts", true);
    }

    public static void setWifiAlerts(boolean enabled) {
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next isWifiAlertsEnabled already sees it.
        localPrefs().edit().putBoolean("wifi.alerts", enabled).apply();
    }

    public static String getServerData() {
        // This and the other string getters default to null, so each returns null when the server
        // sent nothing and callers must expect it.
        return getString("avg.savings.server.data", null);
    }

    /** The data that the ad network hands on to the server that verifies the rewards. */
    public static String serverOptionsFor(com.opera.max.ads.AdTypes.AdProviderType provider) {
        // The key ends in the provider constant's name; a constant named X reads
        // "ads.verification_data.X".
        return getString("ads.verification_data." + provider.name(), null);
    }

    public static String getPrivacyUrl() {
        return getString("web.privacy.url", null);
    }

    public static String getDeleteUrl() {
        return getString("web.delete.url", null);
    }

    public static String getFacebookLink() {
        return getString("facebook.autoplay.url", null);
    }

    public static String getServerUrl() {
        return getString("samsung.account.user.info.url", null);
    }

    public static int getCount() {
        return getInt("deluxe.plan.device.count", 5);
    }

    public static int getGroupThreshold() {
        return getInt("lockscreen.notification.group.threshold", 3);
    }

    public static int getIconThreshold(String configKey) {
        // The caller supplies the whole key, and an absent value gives 0.
        return getInt(configKey, 0);
    }

    public static int getPageLoadThreshold() {
        return getInt("web.apps.page.load.threshold", 0);
    }

    public static int getSnoozeLimit(boolean unknownOrSame) {
        // unknownOrSame picks the ".same" variant of the key, and both variants default to 3. The
        // same pattern holds for getMaxCount, getWindowMillis (one day, 86400000 ms) and
        // getQuietMillis (one hour, 3600000 ms).
        return getInt(unknownOrSame ? "wifi.alerts.snooze.limit.same" : "wifi.alerts.snooze.limit", 3);
    }

    public static int getMaxCount(boolean unknownOrSame) {
        return getInt(unknownOrSame ? "wifi.alerts.max.count.same" : "wifi.alerts.max.count", 3);
    }

    public static long getWindowMillis(boolean unknownOrSame) {
        return getLong(unknownOrSame ? "wifi.alerts.window.ms.same" : "wifi.alerts.window.ms", 86400000L);
    }

    public static long getQuietMillis(boolean unknownOrSame) {
        return getLong(unknownOrSame ? "wifi.alerts.quiet.ms.same" : "wifi.alerts.quiet.ms", 3600000L);
    }

    public static long getConnectTimeout() {
        return getLong("billing.connect.timeout.ms", 30000L);
    }

    public static long getRefreshPeriod() {
        return getLong("billing.refresh.period.ms", 3600000L);
    }

    public static long getTimeoutMillis() {
        return getLong("plans.cancel.timeout.ms", 60000L);
    }

    public static long getCooldownMillis() {
        return getLong("migration.dialog.cooldown.ms", 86400000L);
    }

    public static long getRetryDelay() {
        return getLong("rv.ad.retry.delay.ms", 1000L);
    }

    public static long getWaitLimit() {
        return getLong("rv.ad.wait.limit.ms", 10000L);
    }

    public static long getShowTimeout() {
        return getLong("ads.show.timeout.ms", 10000L);
    }

    public static long getCacheTimeout() {
        return getLong("ads.cache.timeout.ms", 3600000L);
    }

    public static long getBannerDelay() {
        return getLong("web.apps.ads.banner.delay.ms", 0L);
    }

    public static long getInterstitialDelay() {
        return getLong("web.apps.ads.interstitial.delay.ms", 60000L);
    }

    public static long getRewardDelay() {
        return getLong("web.apps.ads.reward.delay.ms", 0L);
    }

    public static long getNativeDelay() {
        return getLong("web.apps.ads.native.delay.ms", 0L);
    }

    public static int getRetryLimit() {
        return getInt("web.apps.ads.retry.limit", 3);
    }

    public static long getMaxAge() {
        return getLong("web.apps.ads.max.age.ms", 3600000L);
    }

    public static long getRefreshInterval() {
        return getLong("web.apps.ads.refresh.interval.ms", 60000L);
    }

    public static long getFillTimeout() {
        return getLong("web.apps.ads.fill.timeout.ms", 10000L);
    }

    /** Load timeout of an ad of the given format under the request's timeout mode. */
    public static long getLoadTimeout(Object format, Object timeoutMode) {
        // Two-level lookup: the generic key is read first, defaulting to 30000 ms, and its value
        // becomes the default of the specific key. The specific key is built from the string forms
        // of format and timeoutMode, so format X and mode Y read "ads.load.timeout.ms.X.Y". If
        // only the generic key holds 20000, the result is 20000.
        return getLong("ads.load.timeout.ms." + format + "." + timeoutMode, getLong("ads.load.timeout.ms", 30000L));
    }

    public static long timeoutFor(Object provider, Object timeoutPolicy) {
        // Same lookup as getLoadTimeout, with provider in the format slot of the key.
        return getLoadTimeout(provider, timeoutPolicy);
    }

    public static ConsentLevel getDefaultLevel() {
        // Only two levels can come from here: Required when the flag is true or absent, and
        // NotRequired when it is false.
        return getBoolean("ads.consent.required", true) ? ConsentLevel.Required : ConsentLevel.NotRequired;
    }

    public static Status getStatus() {
        // The match ignores case, so "dialog" gives Dialog. An unknown or null value matches no
        // constant and falls through to Toast, the same as the default.
        String status = getString("rv.ad.result", Status.Toast.name());
        for (Status value : Status.values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return Status.Toast;
    }

    /** The toast timing after a rewarded ad of the given asset (any asset has one). */
    public static Timing getTiming(Object asset) {
        // Built from three separate keys; the defaults are no delay, a long toast, and not
        // centered.
        return new Timing(getLong("rv.ad.toast.delay.ms", 0L), getBoolean("rv.ad.toast.long", true),
                getBoolean("rv.ad.toast.centered", false));
    }

    public static AdTimingConfig getConfig() {
        // The defaults are a 60 s refresh, at most 5 refreshes, 1 s minimum visible time, expiry
        // after an hour, and a 30 s hidden reset delay.
        return new AdTimingConfig(getLong("ads.banner.refresh.interval.ms", 60000L),
                getInt("ads.banner.max.refresh.count", 5),
                getLong("ads.banner.min.visible.ms", 1000L),
                getLong("ads.banner.expiry.ms", 3600000L),
                getLong("ads.banner.hidden.reset.ms", 30000L));
    }
}
