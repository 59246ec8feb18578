/*
 * Exposes NetworkStats.Bucket.getUid as a static call on a holder class that cannot be
 * instantiated.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class BucketUidReader {
    public static int getUid(NetworkStats.Bucket bucket) {
        return bucket.getUid();
    }
}
