/*
 * Sends each package event, with its package name, intent name and replacing flag, to
 * UDSUtils.onPrimaryPackageEvent.
 */
package com.opera.max.util;

import com.opera.max.web.PackageChangeMonitor;

public final class UdsPrimaryListener implements PackageChangeMonitor.PackageListener {
    @Override
    public final void onPackageEvent(String pkg, String intentName, boolean replacing) {
        UDSUtils.onPrimaryPackageEvent(pkg, intentName, replacing);
    }
}
