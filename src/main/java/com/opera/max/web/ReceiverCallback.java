/*
 * Forwards VpnStateController state changes to WebWhitelistManager.refreshMobile for the manager
 * passed to the constructor.
 */
package com.opera.max.web;

public final class ReceiverCallback implements VpnStateController.StateListener {
    public final WebWhitelistManager receiver;

    public ReceiverCallback(WebWhitelistManager whitelistManager) {
        receiver = whitelistManager;
    }

    @Override
    public final void onStateChanged() {
        WebWhitelistManager.refreshMobile(receiver);
    }
}
