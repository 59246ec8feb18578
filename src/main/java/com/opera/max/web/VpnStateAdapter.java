package com.opera.max.web;

public final class VpnStateAdapter implements VpnStateManager.VpnStatusListener {
    public final ScreenMonitor owner;

    public VpnStateAdapter(ScreenMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatusChanged() {
        ScreenMonitor.updateFlags2And8(owner);
    }
}
