package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops what keeps the app's data in use before another edition takes it over (ShutdownService):
 * the VPN. Callbacks hear when the VPN, asked to stop, no longer runs.
 */
public class ShutdownCoordinator implements VpnStateManager.VpnStatusListener {
    public interface ShutdownCallback {
        void onShutdownRequested();
    }

    private static ShutdownCoordinator instance;

    private final List<ShutdownCallback> callbacks = new ArrayList<>();

    public static synchronized ShutdownCoordinator getInstance() {
        if (instance == null) instance = new ShutdownCoordinator();
        return instance;
    }

    public synchronized void addShutdownCallback(ShutdownCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void removeShutdownCallback(ShutdownCallback callback) {
        callbacks.remove(callback);
    }

    /** Stops the VPN. True when it was running: the callbacks then hear when it has stopped. */
    public boolean requestShutdown() {
        Context context = BoostApplication.getAppContext();
        VpnStateManager vpn = VpnStateManager.getInstance(context);
        VpnStateManager.cancelPendingRequest();
        if (!vpn.isRunning()) return false;
        vpn.addStatusListener(this);
        context.stopService(new Intent(context, VpnStateManagerUtils.getServiceClass()));
        return true;
    }

    @Override
    public void onStatusChanged() {
        VpnStateManager vpn = VpnStateManager.getInstance(BoostApplication.getAppContext());
        if (vpn.isRunning()) return;
        vpn.removeStatusListener(this);
        List<ShutdownCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(callbacks);
        }
        for (ShutdownCallback callback : copy) callback.onShutdownRequested();
    }
}
