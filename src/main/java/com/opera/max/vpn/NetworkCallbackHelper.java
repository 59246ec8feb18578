/*
 * Registers a network callback for a specific request, with its events delivered on the given
 * Handler's thread.
 */
package com.opera.max.vpn;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Handler;

public abstract class NetworkCallbackHelper {
    public static void registerCallback(ConnectivityManager cm, NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        cm.registerNetworkCallback(request, callback, handler);
    }
}
