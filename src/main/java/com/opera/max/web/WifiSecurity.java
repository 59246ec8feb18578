/*
 * Reads the connection's security-type code from WifiInfo for HostState.fromWifiInfo.
 */
package com.opera.max.web;

import android.net.wifi.WifiInfo;

public abstract class WifiSecurity {
    public static int getSecurityType(WifiInfo wifiInfo) {
        return wifiInfo.getCurrentSecurityType();
    }
}
