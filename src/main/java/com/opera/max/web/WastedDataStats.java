package com.opera.max.web;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeSpan;

/**
 * The data used this month with savings off: what savings could have spared, per network.
 */
public class WastedDataStats {
    private static WastedDataStats instance;

    public static synchronized WastedDataStats getInstance() {
        if (instance == null) instance = new WastedDataStats();
        return instance;
    }

    public long getMobileBytes() {
        return getBytes(NetworkState.CarrierType.CARRIER_CELLULAR);
    }

    public long getWifiBytes() {
        return getBytes(NetworkState.CarrierType.CARRIER_WIFI);
    }

    private static long getBytes(NetworkState.CarrierType carrier) {
        WebUsage.UsageFilter filter = WebUsage.UsageFilter.forCarriersAndSavings(
                new NetworkState.CarrierType[] { carrier }, NetworkState.SavingsMode.OFF);
        // Without a notifier the query is answered before loadUsage returns.
        WebUsage.SummaryTracker tracker = WebUsageManager.getInstance(BoostApplication.getAppContext())
                .loadUsage(TimeSpan.thisMonth(), filter, null);
        return tracker.takeCounter().getBytes();
    }
}
