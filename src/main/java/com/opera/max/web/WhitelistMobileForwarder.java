package com.opera.max.web;

/**
 * Updates the held manager's mobile rule whenever the VPN's state changes.
 */
public final class WhitelistMobileForwarder implements VpnStateController.StateListener {
    public final WebWhitelistManager manager;

    public WhitelistMobileForwarder(WebWhitelistManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStateChanged() {
        WebWhitelistManager.refreshMobile(manager);
    }
}
