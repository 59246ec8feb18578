/*
 * Holds nine ad timing values and converts them to and from a nine-element long array, the form
 * that BundleHelper stores in a Bundle. toArray and fromArray must list the fields in the same
 * order, or values land in the wrong fields.
 */
package appconfig;

/**
 * The ad timings that a web app session takes along to its web view, read when the session starts.
 */
public final class AdSettings {
    public final long bannerDelay;
    public final long interstitialDelay;
    public final long rewardDelay;
    public final long nativeDelay;
    public final long cacheTimeout;
    public final int retryLimit;
    public final long maxAge;
    public final long refreshInterval;
    public final long fillTimeout;

    public AdSettings(long bannerDelay, long interstitialDelay, long rewardDelay, long nativeDelay,
                      long cacheTimeout, int retryLimit, long maxAge, long refreshInterval,
                      long fillTimeout) {
        this.bannerDelay = bannerDelay;
        this.interstitialDelay = interstitialDelay;
        this.rewardDelay = rewardDelay;
        this.nativeDelay = nativeDelay;
        this.cacheTimeout = cacheTimeout;
        this.retryLimit = retryLimit;
        this.maxAge = maxAge;
        this.refreshInterval = refreshInterval;
        this.fillTimeout = fillTimeout;
    }

    /**
     * retryLimit is widened to long here so that all nine values fit one array.
     */
    long[] toArray() {
        return new long[] { bannerDelay, interstitialDelay, rewardDelay, nativeDelay, cacheTimeout,
                retryLimit, maxAge, refreshInterval, fillTimeout };
    }

    /**
     * Returns null for a missing array or for any length other than 9, for example an 8-element
     * array. The retry limit is narrowed back with an int cast, which loses nothing for values
     * that toArray wrote.
     */
    static AdSettings fromArray(long[] a) {
        return a == null || a.length != 9 ? null
                : new AdSettings(a[0], a[1], a[2], a[3], a[4], (int) a[5], a[6], a[7], a[8]);
    }
}
