package com.opera.max.web;

public final class ServiceStateAdapter implements VpnStateManager.VpnModeListener {
    public final ScreenMonitor owner;

    public ServiceStateAdapter(ScreenMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onModeChanged() {
        ScreenMonitor.updateFlag8(owner);
    }
}
