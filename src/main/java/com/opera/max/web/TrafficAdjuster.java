package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

/**
 * Follows the device's whole mobile traffic (TrafficStats' mobile totals) besides the per-app
 * counts. While TrafficMonitor runs (MANAGED) each sample records the growth since the last one as
 * a session; the totals last seen are kept in preferences, so the traffic of the time the app did
 * not watch (AUTO, or no process) is found at the next start as the offsets, which WebUsageManager
 * records under the cellular bucket.
 */
public class TrafficAdjuster {
    public enum TrackingMode { AUTO, MANAGED }

    private static final String KEY_RX = "rx";
    private static final String KEY_TX = "tx";

    private static TrafficAdjuster instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final long rxOffset;
    private final long txOffset;
    private TrackingMode mode = TrackingMode.AUTO;
    private long lastRx;
    private long lastTx;

    private TrafficAdjuster(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.opera.max.traffic.adjuster", Context.MODE_PRIVATE);
        lastRx = prefs.getLong(KEY_RX, -1);
        lastTx = prefs.getLong(KEY_TX, -1);
        long rx = mobileRx();
        long tx = mobileTx();
        // Nothing kept yet: no offset. Totals below the kept ones: the device restarted, and all
        // of its totals came since.
        rxOffset = lastRx < 0 ? 0 : (rx >= lastRx ? rx - lastRx : rx);
        txOffset = lastTx < 0 ? 0 : (tx >= lastTx ? tx - lastTx : tx);
        keep(rx, tx);
    }

    public static synchronized TrafficAdjuster getInstance(Context context) {
        if (instance == null) instance = new TrafficAdjuster(context);
        return instance;
    }

    private static long mobileRx() {
        return Math.max(0, TrafficStats.getMobileRxBytes());
    }

    private static long mobileTx() {
        return Math.max(0, TrafficStats.getMobileTxBytes());
    }

    private void keep(long rx, long tx) {
        lastRx = rx;
        lastTx = tx;
        prefs.edit().putLong(KEY_RX, rx).putLong(KEY_TX, tx).apply();
    }

    /** The mobile bytes received while the app did not watch, up to this process' start. */
    public long getRxOffset() {
        return rxOffset;
    }

    public long getTxOffset() {
        return txOffset;
    }

    public synchronized void setMode(TrackingMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            // Entering MANAGED keeps the baseline, so the next sample records the traffic since it.
            if (mode == TrackingMode.AUTO) keep(mobileRx(), mobileTx());
        }
    }

    /**
     * Records the mobile traffic since the last sample (only while managed, or when forced) as a
     * session on the given roaming state.
     */
    public void scheduleSample(RoamingStateMonitor.RoamingState roaming, boolean force) {
        long rx;
        long tx;
        synchronized (this) {
            if (mode != TrackingMode.MANAGED && !force) return;
            long newRx = mobileRx();
            long newTx = mobileTx();
            rx = newRx >= lastRx ? newRx - lastRx : newRx;
            tx = newTx >= lastTx ? newTx - lastTx : newTx;
            keep(newRx, newTx);
        }
        if (rx > 0 || tx > 0) {
            WebUsageManager.getInstance(context).recordSession(roaming, VpnStateManager.isVpnActive(), rx, tx);
        }
    }
}
