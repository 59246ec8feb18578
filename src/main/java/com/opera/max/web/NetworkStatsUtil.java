/*
 * Reports whether the given NetworkStats still has another bucket to read.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class NetworkStatsUtil {
	public static boolean hasNextBucket(NetworkStats networkStats) {
		return networkStats.hasNextBucket();
	}
}
