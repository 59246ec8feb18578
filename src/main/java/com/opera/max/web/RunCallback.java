/*
 * Forwards ipc StateListener state changes to WebWhitelistManager.refreshState for the manager
 * passed to the constructor.
 */
package com.opera.max.web;

import ipc.StateListener;

public final class RunCallback implements StateListener {
    public final WebWhitelistManager manager;

    public RunCallback(WebWhitelistManager whitelistManager) {
        manager = whitelistManager;
    }

    @Override
    public final void onStateChanged() {
        WebWhitelistManager.refreshState(manager);
    }
}
