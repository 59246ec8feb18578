/*
 * Closes the given NetworkStats; a null argument throws NullPointerException.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;

public abstract class NetworkStatsUtils2 {
    public static void close(NetworkStats networkStats) {
        networkStats.close();
    }
}
