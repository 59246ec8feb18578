package com.opera.max.vpn;

import android.net.LinkProperties;

/**
 * Private DNS of a link (Android 9 and later).
 */
public abstract class PrivateDnsUtils {
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        return linkProperties.isPrivateDnsActive();
    }
}
