package com.opera.max.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import app.boost.vpn.TurboSessionManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The system VPN service: holds the tunnel and runs a VpnController session over it while it is
 * started.
 */
public class NativeVPNService extends VpnService implements VpnController.VpnHost {
    // Literals: InetAddress makes them without a lookup.
    private static final InetAddress ADDRESS = address(new byte[] {10, 111, (byte) 222, 1});
    private static final InetAddress ROUTE = address(new byte[4]);
    private static final int MTU = 1500;

    private VpnController controller;
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (controller == null) {
            controller = new VpnController(this);
            // The session's first pushes reach the controller's network monitor, which start makes.
            controller.start(true);
            TurboSessionManager.startSession(this, controller, false);
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stop();
    }

    @Override
    public void onDestroy() {
        if (controller != null) {
            TurboSessionManager.stopSession(this, false, false);
            controller.shutdown(false);
            controller = null;
        }
        closeTunnel();
        super.onDestroy();
    }

    private void closeTunnel() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tun = null;
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getTunFd() {
        return tun != null ? tun.getFd() : -1;
    }

    @Override
    public boolean protectSocket(Socket socket) {
        return protect(socket);
    }

    /** The notification names no app, so the active one changes nothing here. */
    @Override
    public void setNotificationId(int id) {
    }

    /**
     * Opens the tunnel if it is not open, with every address going through it and the chosen DNS
     * service's addresses (the status' two lists, IPv4 and IPv6) as its DNS servers. False when
     * the system refuses (the user has not granted the VPN).
     */
    @Override
    public boolean checkVpnPolicy(boolean request, Pair status, boolean boostEnabled, boolean turboAvailable) {
        if (tun == null) {
            Builder builder = new Builder().setSession(getApplicationInfo().loadLabel(getPackageManager()).toString())
                    .setMtu(MTU).addAddress(ADDRESS, 32).addRoute(ROUTE, 0);
            if (status != null) {
                addDnsServers(builder, status.first);
                addDnsServers(builder, status.second);
            }
            tun = builder.establish();
        }
        return tun != null;
    }

    /** Anything but a list of addresses (the rules' host name alone) adds none. */
    private static void addDnsServers(Builder builder, Object addresses) {
        if (addresses instanceof List) {
            for (Object address : (List) addresses) {
                try {
                    builder.addDnsServer(String.valueOf(address));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static InetAddress address(byte[] bytes) {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void stop() {
        stopSelf();
    }

    /** Opens a fresh tunnel and starts the session over it again. */
    @Override
    public void restartVpn() {
        closeTunnel();
        if (controller != null) {
            controller.start(false);
        }
    }

    /** Every app's connections may go through the tunnel. */
    @Override
    public boolean isAddressAllowed(int uid, int port) {
        return true;
    }
}
