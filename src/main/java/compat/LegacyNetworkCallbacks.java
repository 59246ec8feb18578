package compat;

import android.net.ConnectivityManager;

/**
 * Registers a callback that follows the default network, with events on the system's thread
 * (Android 7.0 and later).
 */
public abstract class LegacyNetworkCallbacks {
    public static void registerDefaultNetworkCallback(ConnectivityManager cm, ConnectivityManager.NetworkCallback callback) {
        cm.registerDefaultNetworkCallback(callback);
    }
}
