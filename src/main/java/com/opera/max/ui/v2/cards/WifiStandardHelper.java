/*
 * Reads the Wi-Fi standard from a WifiInfo through getWifiStandard.
 */
package com.opera.max.ui.v2.cards;

import android.net.wifi.WifiInfo;

public abstract class WifiStandardHelper {

    public static int getStandard(final WifiInfo wifiInfo) {
        return wifiInfo.getWifiStandard();
    }

}
