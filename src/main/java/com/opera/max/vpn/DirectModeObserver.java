/*
 * Forwards direct-mode setting changes to a VpnController through its static notifyDirectMode
 * entry point, passing the type and enabled flag through unchanged.
 */
package com.opera.max.vpn;

import app.boost.vpn.DirectModeSettings;

public final class DirectModeObserver implements DirectModeSettings.DirectModeListener {
    public final VpnController controller;

    public DirectModeObserver(VpnController c) {
        this.controller = c;
    }

    @Override
    public final void onDirectModeChanged(DirectModeSettings.DirectModeType type, boolean enabled) {
        VpnController.notifyDirectMode(controller, type, enabled);
    }
}
