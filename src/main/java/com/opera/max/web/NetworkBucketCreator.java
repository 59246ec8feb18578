/*
 * Returns a newly constructed NetworkStats.Bucket on every call.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class NetworkBucketCreator {
    public static NetworkStats.Bucket create() {
        return new NetworkStats.Bucket();
    }
}
