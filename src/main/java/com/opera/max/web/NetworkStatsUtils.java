/*
 * Thin static helper that advances a NetworkStats cursor into a caller-supplied bucket.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class NetworkStatsUtils {

    public static boolean moveToNextBucket(NetworkStats networkStats, NetworkStats.Bucket bucket) {
        return networkStats.getNextBucket(bucket);
    }

}
