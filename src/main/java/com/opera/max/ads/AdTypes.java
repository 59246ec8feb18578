package com.opera.max.ads;

import android.app.Activity;
import android.content.Intent;

import com.opera.max.util.ClientConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewarded ads: what a reward is for (AdType), the networks that can serve one (AdSource, made by
 * an AdProviderFactory from an AdConfig), and a session that tries those sources in turn.
 */
public final class AdTypes {

    private AdTypes() {
    }

    /**
     * What the user earns by watching.
     */
    public enum AdType {
        AddPrivacyTime;

        private static final String EXTRA = "com.opera.max.ads.rewarded.type";

        public void writeToIntent(Intent intent) {
            intent.putExtra(EXTRA, name());
        }

        /**
         * A missing or unknown name gives the fallback.
         */
        public static AdType fromIntent(Intent intent, AdType fallback) {
            String name = intent != null ? intent.getStringExtra(EXTRA) : null;
            if (name != null) {
                for (AdType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return fallback;
        }
    }

    public enum AdProviderType {
        AdMob,
        AdMobInterstitial
    }

    /**
     * A verified asset is one whose click the network confirms, so the user is back from the ad
     * soon after it.
     */
    public enum AdAsset {
        Standard,
        Verified;

        public boolean isVerified() {
            return this == Verified;
        }
    }

    public enum AdResult {
        Loaded,
        TryNext,
        ErrorCanRetry,
        Error,
        Shown,
        EarnedReward,
        Clicked
    }

    /**
     * How long a load may take, by the connection the request was made on.
     */
    public enum TimeoutPolicy {
        Mobile,
        Default
    }

    /**
     * One ad unit of one network for one reward, as the server configuration lists it.
     */
    public static final class AdConfig {
        public final AdType placement;
        public final AdProviderType provider;
        public final String adUnitId;
        public final String tag;
        public final AdAsset asset;

        public AdConfig(AdType placement, AdProviderType provider, String adUnitId, String tag, AdAsset asset) {
            this.placement = placement;
            this.provider = provider;
            this.adUnitId = adUnitId;
            this.tag = tag;
            this.asset = asset;
        }

        /**
         * Entries of "ads.rewarded.TYPE", separated by commas, each "provider|adUnitId|tag|asset"
         * (tag and asset may be left out). Entries naming an unknown provider or asset are
         * skipped.
         */
        static List<AdConfig> load(AdType type) {
            List<AdConfig> configs = new ArrayList<>();
            String value = ClientConfiguration.getInstance().getString("ads.rewarded." + type.name(), "");
            for (String entry : value.split(",")) {
                String[] fields = entry.trim().split("\\|");
                if (fields.length < 2 || fields[1].isEmpty()) {
                    continue;
                }
                try {
                    AdProviderType provider = AdProviderType.valueOf(fields[0]);
                    String tag = fields.length > 2 ? fields[2] : "";
                    AdAsset asset = fields.length > 3 ? AdAsset.valueOf(fields[3]) : AdAsset.Standard;
                    configs.add(new AdConfig(type, provider, fields[1], tag, asset));
                } catch (IllegalArgumentException e) {
                    // an unknown name leaves the entry out
                }
            }
            return configs;
        }
    }

    /**
     * The screen that asks for an ad: whether it is in front, and how long the ad must wait before
     * it shows.
     */
    public interface AdRequest {
        boolean isResumed();

        Activity getActivity();

        long getRemainingDelay();

        /** Whether the request was made on a mobile connection. */
        boolean isConnected();

        default boolean isActivityResumed() {
            return isResumed();
        }

        default long getShowDelay() {
            return getRemainingDelay();
        }

        default TimeoutPolicy getTimeoutPolicy() {
            return isConnected() ? TimeoutPolicy.Mobile : TimeoutPolicy.Default;
        }
    }

    public interface AdCallback2 {
        void onResult(AdResult result, AdConfig config);
    }

    /**
     * One network's rewarded ad. load() replaces any earlier load; close() drops it.
     */
    public interface AdSource {
        AdConfig getConfig();

        void load(AdRequest request, AdCallback2 callback);

        void close();
    }

    public interface AdProviderFactory {
        /** Null when this factory does not serve the config's network or cannot now. */
        AdSource createAdProvider(AdConfig adConfig);
    }

    /**
     * Tries the sources in the configured order. A source that fails hands over to the next one
     * (TryNext); the last one's failure is the session's.
     */
    public static final class AdSession {
        private final List<AdSource> sources;
        private int index = -1;
        private AdSource current;

        AdSession(List<AdSource> sources) {
            this.sources = sources;
        }

        public void request(AdRequest request, AdCallback2 callback) {
            close();
            index = -1;
            next(request, callback);
        }

        private void next(AdRequest request, AdCallback2 callback) {
            index++;
            final AdSource source = current = sources.get(index);
            source.load(request, (result, config) -> {
                if (source != current) {
                    return;
                }
                boolean failed = result == AdResult.Error || result == AdResult.ErrorCanRetry;
                if (failed && index + 1 < sources.size()) {
                    source.close();
                    callback.onResult(AdResult.TryNext, config);
                    next(request, callback);
                } else {
                    callback.onResult(result, config);
                }
            });
        }

        public void close() {
            if (current != null) {
                AdSource source = current;
                current = null;
                source.close();
            }
        }
    }

    /**
     * Makes sessions from the configured ad units and the factories of the linked networks.
     */
    public static final class Manager {
        private final List<AdProviderFactory> factories = new ArrayList<>();

        /** The app's start adds the factory of each linked network. */
        public void addFactory(AdProviderFactory factory) {
            factories.add(factory);
        }

        private List<AdSource> createSources(AdType type) {
            List<AdSource> sources = new ArrayList<>();
            for (AdConfig config : AdConfig.load(type)) {
                for (AdProviderFactory factory : factories) {
                    AdSource source = factory.createAdProvider(config);
                    if (source != null) {
                        sources.add(source);
                        break;
                    }
                }
            }
            return sources;
        }

        public boolean hasAdFor(AdType type) {
            return !createSources(type).isEmpty();
        }

        /**
         * Null when no configured ad unit can be served.
         */
        public AdSession createSession(AdType type) {
            List<AdSource> sources = createSources(type);
            return sources.isEmpty() ? null : new AdSession(sources);
        }
    }

    private static Manager manager;

    public static synchronized Manager getManager() {
        if (manager == null) {
            manager = new Manager();
        }
        return manager;
    }
}
