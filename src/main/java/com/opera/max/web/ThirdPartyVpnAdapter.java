package com.opera.max.web;

public final class ThirdPartyVpnAdapter
        implements
        ThirdPartyVpnManager.ThirdPartyVpnListener {
    public final ScreenMonitor owner;

    public ThirdPartyVpnAdapter(ScreenMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        ScreenMonitor.updateFlag32(owner);
    }
}
