/*
 * Forwards the package name to PowerManager.isIgnoringBatteryOptimizations and returns the
 * platform's answer unchanged.
 */
package com.opera.max.web;

import android.os.PowerManager;

public abstract class BatteryOptimizationUtils {

    public static boolean isIgnoringBatteryOptimizations(PowerManager powerManager, String packageName) {
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }
}
