/*
 * Sends each package event, with its package name, intent name and replacing flag, to
 * UDSUtils.onSecondaryPackageEvent.
 */
package com.opera.max.util;

import com.opera.max.web.PackageChangeMonitor;

public final class UdsSecondaryListener implements PackageChangeMonitor.PackageListener {
    @Override
    public final void onPackageEvent(String pkg, String intentName, boolean replacing) {
        UDSUtils.onSecondaryPackageEvent(pkg, intentName, replacing);
    }
}
