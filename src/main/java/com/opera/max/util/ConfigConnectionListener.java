package com.opera.max.util;

/**
 * On each connection to a server other than the last one, checks the stored configuration's
 * server against it.
 */
final class ConfigConnectionListener implements ServerConnection.ConnectionListener {
    private final ClientConfiguration owner;

    ConfigConnectionListener(ClientConfiguration owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        ClientConfiguration.validateConfig(owner);
    }
}
