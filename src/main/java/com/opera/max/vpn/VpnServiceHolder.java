package com.opera.max.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import app.boost.vpn.TurboSessionManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.ServerConnection;

import java.util.Objects;
import java.util.UUID;

/**
 * What the VPN service runs with: the install's id that servers know it by, the country session
 * and the values handed to the native loop, taken when the holder is made. release drops it, so
 * the next start reads them again.
 */
public class VpnServiceHolder {
    private static VpnServiceHolder instance;

    /** Sent to the servers as X-Opera-Id; made once per install. */
    public final String operaId;
    public final Session session = new Session();
    public final ConnectionScheduler connectionScheduler = new ConnectionScheduler();
    public final int mode;
    public final boolean mobileBoost;
    public final boolean powerSaving;
    /** host:port of the server the loop connects to. */
    public final String serverConfig;
    private final String appName;

    /** The VPN country the session is bound to. */
    public static class Session {
        private String host;

        public synchronized String getHost() {
            return host;
        }

        /** True when the host changed. */
        public synchronized boolean setCountryHost(String host) {
            if (Objects.equals(this.host, host)) {
                return false;
            }
            this.host = host;
            return true;
        }
    }

    /**
     * Connection retry times live only in the preferences (PREF_NAME_CONN_SCHEDULER_TTL_*), so
     * once those are cleared there is nothing held here to drop.
     */
    public static class ConnectionScheduler {
        public void reset() {
        }
    }

    private VpnServiceHolder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_service", Context.MODE_PRIVATE);
        String id = prefs.getString("opera_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("opera_id", id).apply();
        }
        operaId = id;
        mode = TurboSessionManager.getImageQuality(context, true);
        mobileBoost = !TurboSessionManager.isDirectModeOnMobile(context);
        powerSaving = TurboSessionManager.isBoostEnabled();
        serverConfig = new ServerConnection.ConnectionTarget().primaryHost.getHostAndPort();
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static synchronized VpnServiceHolder getInstance() {
        if (instance == null) {
            instance = new VpnServiceHolder(BoostApplication.getAppContext());
        }
        return instance;
    }

    public static synchronized void release(Context context) {
        instance = null;
    }

    public String getAppName() {
        return appName;
    }

    /** The cluster of the server the app is set to use. */
    public static VpnType getCurrentType() {
        return VpnType.of(new ServerConnection.ConnectionTarget());
    }

    public static VpnType currentType() {
        return getCurrentType();
    }

    public static VpnType getService() {
        return getCurrentType();
    }

    public static VpnType getCurrentVpnId() {
        return getCurrentType();
    }
}
