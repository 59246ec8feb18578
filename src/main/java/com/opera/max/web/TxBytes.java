/*
 * Static accessor for the transmitted byte count of one NetworkStats bucket.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class TxBytes {
	public static long getTxBytes(NetworkStats.Bucket bucket) {
		return bucket.getTxBytes();
	}
}
