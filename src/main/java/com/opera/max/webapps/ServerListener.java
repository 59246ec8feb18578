package com.opera.max.webapps;

import com.opera.max.util.ServerConnection;

/**
 * Rechecks the web apps' server config when the server connection changes.
 */
final class ServerListener implements ServerConnection.Listener {
    private final WebAppManager manager;

    ServerListener(WebAppManager manager) {
        this.manager = manager;
    }

    @Override
    public void onChanged() {
        WebAppManager.onServerConfigChanged(manager);
    }
}
