/*
 * Relays NetworkStateMonitor change notifications to a VpnController through its static
 * notifyNetworkChanged entry point.
 */
package com.opera.max.vpn;

final class NetworkStateHandler implements NetworkStateMonitor.ChangeListener {
    private final VpnController controller;

    NetworkStateHandler(VpnController c) {
        this.controller = c;
    }

    @Override
    public void onChanged(NetworkStateMonitor monitor) {
        VpnController.notifyNetworkChanged(controller, monitor);
    }
}
