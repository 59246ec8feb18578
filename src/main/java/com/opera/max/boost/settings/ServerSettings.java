package com.opera.max.boost.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.ServerConnection;

/**
 * The stored debug settings of the VPN connection: the native loop's flags (as
 * NativeVpnSettings.serialize gives them), packet capture, spdy mode, the artificial latency and
 * the cluster address that the server suggested.
 */
public final class ServerSettings {
    private static final String PREFS = "server_settings";
    private static final String KEY_NATIVE = "native_settings";
    private static final String KEY_PCAP_RECORD = "pcap_record";
    private static final String KEY_SPDY_MODE = "spdy_mode";
    private static final String KEY_LATENCY = "artificial_latency";
    private static final String KEY_SUGGESTED_CLUSTER = "suggested_cluster";

    private ServerSettings() {
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(String nativeSettings) {
        prefs().edit().putString(KEY_NATIVE, nativeSettings).apply();
    }

    /** Null until save was called. */
    public static String getNativeSettings() {
        return prefs().getString(KEY_NATIVE, null);
    }

    public static void setPcapRecord(boolean record) {
        prefs().edit().putBoolean(KEY_PCAP_RECORD, record).apply();
    }

    public static boolean isPcapRecord() {
        return prefs().getBoolean(KEY_PCAP_RECORD, false);
    }

    public static void setSpdyMode(boolean spdy) {
        prefs().edit().putBoolean(KEY_SPDY_MODE, spdy).apply();
    }

    public static boolean isSpdyMode() {
        return prefs().getBoolean(KEY_SPDY_MODE, false);
    }

    public static void setArtificialLatency(int latencyMs) {
        prefs().edit().putInt(KEY_LATENCY, latencyMs).apply();
    }

    public static int getArtificialLatency() {
        return prefs().getInt(KEY_LATENCY, 0);
    }

    /** Empty when the server suggested none. */
    public static String getSuggestedClusterAddress() {
        return prefs().getString(KEY_SUGGESTED_CLUSTER, "");
    }

    public static void setSuggestedClusterAddress(String address) {
        prefs().edit().putString(KEY_SUGGESTED_CLUSTER, address).apply();
    }

    public static void resetSuggestedServer() {
        prefs().edit().remove(KEY_SUGGESTED_CLUSTER).apply();
    }

    public static boolean isSuggestedServerEnabled() {
        return AppSettings.getInstance(BoostApplication.getAppContext()).handleSuggestedServer.getValue();
    }

    /** The server is fixed while the settings name one other than the default. */
    public static boolean isServerFixed() {
        return new ServerConnection.ConnectionTarget().custom;
    }
}
