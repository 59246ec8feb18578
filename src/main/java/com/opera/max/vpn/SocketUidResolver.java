package com.opera.max.vpn;

import android.net.ConnectivityManager;

import java.net.InetSocketAddress;

/**
 * Asks the system which app owns a connection (Android 10 and later).
 */
final class SocketUidResolver {
    private SocketUidResolver() {
    }

    static int resolveUid(ConnectivityManager cm, int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return cm.getConnectionOwnerUid(protocol, local, remote);
    }
}
