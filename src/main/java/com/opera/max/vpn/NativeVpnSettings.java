package com.opera.max.vpn;

import android.content.Context;

import app.ui.StringUtils;

import com.opera.max.boost.settings.ServerSettings;
import com.opera.max.util.ServerConnection;

import java.util.List;

/**
 * The native loop's debug settings, read from ServerSettings when first asked for. The debug
 * screens change the fields and store them; unregister drops this copy, so the next user reads
 * the stored values again.
 */
public final class NativeVpnSettings {
    private static NativeVpnSettings instance;

    public boolean pcapRecord;
    public boolean spdyMode;
    public boolean spdySecure;
    public long artificialLatency;
    /** One bit a native module whose debug log is on. */
    public int debugFlags;
    public boolean uploadLogs;
    public String logServer = "";
    public final ClusterSettings clusterSettings = new ClusterSettings();

    /** The address (host:port) of the server cluster that the VPN connects to. */
    public static final class ClusterSettings {
        public String getAddress() {
            return new ServerConnection.ConnectionTarget().primaryHost.getHostAndPort();
        }

        public void setAddress(String address) {
            ServerConnection.setServerAddress(address);
        }
    }

    private NativeVpnSettings() {
        pcapRecord = ServerSettings.isPcapRecord();
        spdyMode = ServerSettings.isSpdyMode();
        artificialLatency = ServerSettings.getArtificialLatency();
        List<String> fields = StringUtils.split(ServerSettings.getNativeSettings());
        if (fields.size() == 3) {
            try {
                debugFlags = Integer.parseInt(fields.get(0));
            } catch (NumberFormatException e) {
                debugFlags = 0;
            }
            uploadLogs = StringUtils.parseBoolean(fields.get(1));
            logServer = StringUtils.nullToEmpty(fields.get(2));
        }
    }

    public static synchronized NativeVpnSettings getInstance() {
        if (instance == null) {
            instance = new NativeVpnSettings();
        }
        return instance;
    }

    public static synchronized void unregister(Context context) {
        instance = null;
    }

    /** The debug flags, the log upload switch and the log server, as one record. */
    public String serialize() {
        return StringUtils.joinFields(debugFlags, uploadLogs, logServer);
    }
}
