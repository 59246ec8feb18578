/*
 * Reads the VPN configuration restriction once at construction and again on each
 * user-restrictions-changed broadcast, and caches it in prohibited. refresh compares the new
 * reading with the cache under the monitor lock. Only when the value flipped does it notify a copy
 * of the listener list, outside the lock. isActive, isConnected, isDisabled and isBlocked all
 * return the same cached value as isProhibited.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the device's policy forbids this user to set up a VPN (the "no config VPN" user
 * restriction). While it does, nothing the app does can turn its VPN on. Listeners hear when the
 * restriction changes.
 */
public class VpnMonitor {
    private static final String ACTION_USER_RESTRICTIONS_CHANGED = "android.os.action.USER_RESTRICTIONS_CHANGED";

    private static VpnMonitor instance;

    public interface Listener {
        void onVpnStateChanged();
    }

    public interface StateListener extends Listener {
    }

    public interface ProhibitionListener extends Listener {
    }

    public interface VpnStateListener extends ProhibitionListener {
    }

    private final UserManager userManager;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean prohibited;

    private VpnMonitor(Context context) {
        // The service may be null, and readProhibited then reports not prohibited.
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        prohibited = readProhibited();
        // The receiver is registered on the application context that getInstance passes in.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        }, new IntentFilter(ACTION_USER_RESTRICTIONS_CHANGED));
    }

    public static synchronized VpnMonitor getInstance(Context context) {
        // Only the application context is kept, so the receiver is not tied to the caller's
        // activity.
        if (instance == null) instance = new VpnMonitor(context.getApplicationContext());
        return instance;
    }

    private boolean readProhibited() {
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
    }

    private void refresh() {
        List<Listener> copy;
        synchronized (this) {
            boolean now = readProhibited();
            // A broadcast that leaves the restriction unchanged notifies nobody.
            if (now == prohibited) return;
            prohibited = now;
            copy = new ArrayList<>(listeners);
        }
        // Listeners run outside the lock, so they can call isProhibited or removeListener without
        // blocking.
        for (Listener listener : copy) listener.onVpnStateChanged();
    }

    public synchronized boolean isProhibited() {
        return prohibited;
    }

    public boolean isActive() {
        return isProhibited();
    }

    public boolean isConnected() {
        return isProhibited();
    }

    public boolean isDisabled() {
        return isProhibited();
    }

    public boolean isBlocked() {
        return isProhibited();
    }

    public synchronized void addListener(Listener listener) {
        // Duplicates are ignored, so each listener hears a change once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
