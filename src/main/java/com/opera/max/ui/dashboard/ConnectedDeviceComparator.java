/*
 * Comparator for scanned Wi-Fi devices that casts both arguments and leaves the whole ordering to
 * the connected-devices list adapter's static compareEntries.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.web.WifiDeviceScanner;

import java.util.Comparator;

public final class ConnectedDeviceComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        WifiDeviceScanner.ScannedDevice entry1 = (WifiDeviceScanner.ScannedDevice) obj;
        WifiDeviceScanner.ScannedDevice entry2 = (WifiDeviceScanner.ScannedDevice) obj2;
        return WifiConnectedDevicesActivity.DeviceListAdapter.compareEntries(entry1, entry2);
    }
}
