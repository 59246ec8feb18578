/*
 * Static accessor for the received byte count of one NetworkStats bucket.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class RxBytes {
	public static long getRxBytes(NetworkStats.Bucket bucket) {
		return bucket.getRxBytes();
	}
}
