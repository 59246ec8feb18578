package com.opera.max.web;

import android.content.Context;

/** Whether the current connection suits the app's VPN: the VPN carries IPv4 only. */
public final class ConnectionChecks {
    private ConnectionChecks() {
    }

    public static boolean isCompatible(Context context) {
        return !IPv6Manager.getInstance(context).isIPv6Enabled();
    }
}
