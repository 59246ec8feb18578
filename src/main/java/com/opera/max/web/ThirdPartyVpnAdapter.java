/*
 * Third-party VPN listener that forwards each change to VpnStateController.updateFlag32 for the
 * controller it was built with.
 */
package com.opera.max.web;

public final class ThirdPartyVpnAdapter
        implements
        ThirdPartyVpnManager.ThirdPartyVpnListener {
    public final VpnStateController owner;

    public ThirdPartyVpnAdapter(VpnStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        VpnStateController.updateFlag32(owner);
    }
}
