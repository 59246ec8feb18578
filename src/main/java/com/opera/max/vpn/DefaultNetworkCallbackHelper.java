/*
 * Wraps ConnectivityManager.registerDefaultNetworkCallback with a Handler, so default-network
 * events are delivered on that handler's thread.
 */
package com.opera.max.vpn;

import android.net.ConnectivityManager;
import android.os.Handler;

public abstract class DefaultNetworkCallbackHelper {
    public static void registerDefaultCallback(ConnectivityManager cm,
                                               ConnectivityManager.NetworkCallback callback,
                                               Handler handler) {
        cm.registerDefaultNetworkCallback(callback, handler);
    }
}
