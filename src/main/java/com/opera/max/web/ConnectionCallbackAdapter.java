/*
 * Tether listener that forwards each tethering change to VpnStateController.updateFlag16 for the
 * controller it was built with.
 */
package com.opera.max.web;

public final class ConnectionCallbackAdapter implements
        TetheringManager.TetherListener {
    public final VpnStateController owner;

    public ConnectionCallbackAdapter(VpnStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        VpnStateController.updateFlag16(owner);
    }
}
