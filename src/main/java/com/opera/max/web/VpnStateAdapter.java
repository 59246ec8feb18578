/*
 * VPN status listener that forwards each status change to VpnStateController.updateFlags2And8 for
 * the controller it was built with.
 */
package com.opera.max.web;

public final class VpnStateAdapter implements VpnStateManager.VpnStatusListener {
    public final VpnStateController owner;

    public VpnStateAdapter(VpnStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatusChanged() {
        VpnStateController.updateFlags2And8(owner);
    }
}
