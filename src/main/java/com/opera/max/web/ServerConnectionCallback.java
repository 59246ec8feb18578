/*
 * Forwards server connection events to CountryManager.notifyServerChanged for the manager passed
 * to the constructor; onConnected is the only callback handled here.
 */
package com.opera.max.web;

import com.opera.max.util.ServerConnection;

public final class ServerConnectionCallback implements ServerConnection.ConnectionListener {
    @Override
    public final void onConnected() {
        CountryManager.notifyServerChanged(connection);
    }

    public final CountryManager connection;
    
    public ServerConnectionCallback(CountryManager manager) {
        connection = manager;
    }
}
