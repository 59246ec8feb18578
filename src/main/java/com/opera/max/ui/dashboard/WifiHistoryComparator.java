/*
 * Comparator for Wi-Fi connection entries that passes each pair, together with the list adapter it
 * was built with, to the adapter's static compareNetworks, which defines the whole ordering.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.web.WifiVendorDatabase;

import java.util.Comparator;

public final class WifiHistoryComparator implements Comparator {
    public final WifiHistoryFragment.NetworkListAdapter adapter;

    public WifiHistoryComparator(WifiHistoryFragment.NetworkListAdapter networkListAdapter) {
        adapter = networkListAdapter;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return WifiHistoryFragment.NetworkListAdapter.compareNetworks(adapter, (WifiVendorDatabase.WifiConnection) obj, (WifiVendorDatabase.WifiConnection) obj2);
    }
}
