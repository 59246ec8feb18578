/*
 * Listens for roaming changes: each onRoamingChanged passes the stored NetworkState to the static
 * NetworkStateHandler.handleRoamingChange.
 */
package com.opera.max.util;

import com.opera.max.web.RoamingStateMonitor;

public final class ScreenMonitor implements RoamingStateMonitor.RoamingListener {
    public final TurboClient.NetworkState target;

    public ScreenMonitor(final TurboClient.NetworkState target) {
        this.target = target;
    }

    @Override
    public final void onRoamingChanged() {
        TurboClient.NetworkState.NetworkStateHandler.handleRoamingChange(this.target);
    }
}
