package com.opera.max.vpn;

import com.opera.max.util.ServerConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's session with the app's server: its host, and the listeners to tell when the server
 * ends the session.
 */
public class DelayedHandler {
    private static DelayedHandler instance;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onSessionEnded();
    }

    public static synchronized DelayedHandler getInstance() {
        if (instance == null) {
            instance = new DelayedHandler();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The host of the server the VPN is set to use. */
    public String getHost() {
        return new ServerConnection.ConnectionTarget().primaryHost.getHost();
    }
}
