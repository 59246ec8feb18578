package com.opera.max.web;

public final class ConnectionCallbackAdapter implements
        TetheringManager.TetherListener {
    public final ScreenMonitor owner;

    public ConnectionCallbackAdapter(ScreenMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        ScreenMonitor.updateFlag16(owner);
    }
}
