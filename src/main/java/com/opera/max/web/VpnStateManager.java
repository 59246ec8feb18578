package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.boost.vpn.DirectModeSettings;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the app's VPN as the service reports it: whether the service is bound and whether
 * it runs the VPN, and whether a connection was asked for. Status listeners hear of the first two,
 * mode listeners of the request.
 */
public class VpnStateManager {
    private static VpnStateManager instance;

    public interface VpnStatusListener {
        void onStatusChanged();
    }

    public interface VpnModeListener {
        void onModeChanged();
    }

    private final Context context;
    private final List<VpnStatusListener> statusListeners = new ArrayList<>();
    private final List<VpnModeListener> modeListeners = new ArrayList<>();
    private final Controller controller = new Controller();
    private final ServiceState serviceState = new ServiceState();
    private final ConnectionTracker connectionTracker = new ConnectionTracker();
    private final DirectModeControl directModeControl;

    private boolean bound;
    private boolean enabled;
    private boolean requested;

    private VpnStateManager(Context context) {
        this.context = context;
        this.directModeControl = new DirectModeControl(DirectModeSettings.getInstance(context));
    }

    public static synchronized VpnStateManager getInstance(Context context) {
        if (instance == null) instance = new VpnStateManager(context.getApplicationContext());
        return instance;
    }

    private static VpnStateManager get() {
        return getInstance(BoostApplication.getAppContext());
    }

    /** Told by the VPN session whether it runs the VPN, and when it stops. */
    public class Controller {
        public void setEnabled(boolean on) {
            setStatus(bound, on);
        }

        public void reset() {
            setRequested(false);
            setStatus(bound, false);
        }

        /** Starts the VPN again, as asked for from the debug screen. */
        public void reconnect() {
            setStatus(bound, false);
            requestStart();
        }

        /** The session stopped; dataOn tells whether data still flows without the VPN. */
        public void stop(boolean dataOn) {
            setRequested(false);
            setStatus(bound, false);
        }
    }

    /** Told by the service proxy when the VPN service is bound and unbound. */
    public class ServiceState {
        public void onBound() {
            setStatus(true, enabled);
        }

        public void onUnbound(boolean stopped) {
            if (stopped) setRequested(false);
            setStatus(false, false);
        }
    }

    /** Network changes: while a connection is asked for, a new network retries it. */
    public class ConnectionTracker {
        public void onConnectivityChanged(NetworkInfo info) {
            if (info != null && info.isConnected() && isRequested() && !isRunning()) {
                startService();
            }
        }
    }

    /** Whether the VPN passes traffic straight through (no savings) on Wi-Fi and on mobile. */
    public static class DirectModeControl {
        private final DirectModeSettings settings;

        DirectModeControl(DirectModeSettings settings) {
            this.settings = settings;
        }

        public void setWifi(boolean direct) {
            settings.setDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI, direct);
        }

        public void setMobile(boolean direct) {
            settings.setDirectMode(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE, direct);
        }

        boolean isDirect(DirectModeSettings.DirectModeType type) {
            return settings.isDirectMode(type);
        }
    }

    /** Started from a shortcut: asks for the VPN permission when needed, then starts the VPN. */
    public static class StartVPNServiceActivity extends VpnStateManagerUtils.VpnActivity {
        public StartVPNServiceActivity() {
            super(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                try {
                    prepareVpn(null);
                } catch (VpnStateManagerUtils.VpnPreparationException e) {
                    finish();
                }
            }
        }

        @Override
        public void onApprovalResult(boolean isApproved) {
            if (!isApproved) finish();
        }
    }

    public Controller getController() {
        return controller;
    }

    public Controller getVpnConnection() {
        return controller;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public ConnectionTracker getConnectionTracker() {
        return connectionTracker;
    }

    public DirectModeControl getDirectModeSettings() {
        return directModeControl;
    }

    /** Savings on Wi-Fi: the VPN does not pass Wi-Fi traffic straight through. */
    public boolean isFlagAEnabled() {
        return !directModeControl.isDirect(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_WIFI);
    }

    /** Savings on mobile: the VPN does not pass mobile traffic straight through. */
    public boolean isFlagBEnabled() {
        return !directModeControl.isDirect(DirectModeSettings.DirectModeType.DIRECT_MODE_ON_MOBILE);
    }

    public synchronized boolean isRunning() {
        return bound && enabled;
    }

    public synchronized boolean isBound() {
        return bound;
    }

    public synchronized boolean isRequested() {
        return requested;
    }

    private void setStatus(boolean newBound, boolean newEnabled) {
        List<VpnStatusListener> copy;
        synchronized (this) {
            if (bound == newBound && enabled == newEnabled) return;
            bound = newBound;
            enabled = newEnabled;
            copy = new ArrayList<>(statusListeners);
        }
        for (VpnStatusListener listener : copy) listener.onStatusChanged();
    }

    private void setRequested(boolean newRequested) {
        List<VpnModeListener> copy;
        synchronized (this) {
            if (requested == newRequested) return;
            requested = newRequested;
            copy = new ArrayList<>(modeListeners);
        }
        for (VpnModeListener listener : copy) listener.onModeChanged();
    }

    /** Asks for the VPN: starts its service once the user has granted the VPN. */
    private void requestStart() {
        setRequested(true);
        if (!VpnStateManagerUtils.needsPreparation(context)) startService();
    }

    private void startService() {
        try {
            context.startService(new Intent(context, VpnStateManagerUtils.getServiceClass()));
        } catch (RuntimeException e) {
            // Not allowed to start now (background limits): the next network change retries.
        }
    }

    public synchronized void addStatusListener(VpnStatusListener listener) {
        if (!statusListeners.contains(listener)) statusListeners.add(listener);
    }

    public synchronized void removeStatusListener(VpnStatusListener listener) {
        statusListeners.remove(listener);
    }

    public synchronized void addModeListener(VpnModeListener listener) {
        if (!modeListeners.contains(listener)) modeListeners.add(listener);
    }

    public synchronized void removeModeListener(VpnModeListener listener) {
        modeListeners.remove(listener);
    }

    /** The VPN's controller started its VPN in the service. */
    public static void onVpnStarted(Context context, com.opera.max.vpn.VpnController vpn, boolean allowRestart) {
        VpnStateManager manager = getInstance(context);
        manager.setStatus(manager.isBound(), true);
    }

    /**
     * The VPN stopped. Stopped on request, or forced, it is no longer asked for; after an error it
     * still is, and the next network retries it.
     */
    public static void onVpnStopped(Context context, boolean stopRequested, boolean forceStop) {
        VpnStateManager manager = getInstance(context);
        if (stopRequested || forceStop) manager.setRequested(false);
        manager.setStatus(manager.isBound(), false);
    }

    public static void initialize() {
        get();
    }

    /** The device lets apps run a VPN. */
    public static boolean isVpnSupported() {
        return !VpnStateManagerUtils.vpnApiMissing;
    }

    /** The VPN can be used: the device supports it and its native part is loaded. */
    public static boolean isServiceReady() {
        return isVpnSupported() && BoostApplication.isNativeLoaded();
    }

    /** The VPN is switched on: asked for (from startVpn on, before its service runs) or running. */
    public static boolean isVpnActive() {
        return get().isRequested() || get().isRunning();
    }

    public static boolean isVpnEnabled() {
        return get().isRequested() || isVpnActive();
    }

    public static void startVpn() {
        get().requestStart();
    }

    public static void cancelPendingRequest() {
        get().setRequested(false);
    }

    /** Forgets the request and what the service last reported. */
    public static void resetVpnState() {
        get().controller.reset();
    }
}
