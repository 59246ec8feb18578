/*
 * VPN mode listener that forwards each mode change to VpnStateController.updateFlag8 for the
 * controller it was built with.
 */
package com.opera.max.web;

public final class ServiceStateAdapter implements VpnStateManager.VpnModeListener {
    public final VpnStateController owner;

    public ServiceStateAdapter(VpnStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void onModeChanged() {
        VpnStateController.updateFlag8(owner);
    }
}
