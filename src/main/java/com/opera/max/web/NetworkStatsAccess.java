/*
 * Casts a system-service object to NetworkStatsManager; an object of another type throws
 * ClassCastException.
 */
package com.opera.max.web;

import android.app.usage.NetworkStatsManager;

public abstract class NetworkStatsAccess {
    public static NetworkStatsManager getNetworkStatsManager (Object service) {
        return (NetworkStatsManager) service;
    }
}
