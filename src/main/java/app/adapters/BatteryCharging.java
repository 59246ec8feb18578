/*
 * Static pass-through reporting whether a BatteryManager says the device is charging.
 */
package app.adapters;

import android.os.BatteryManager;

public abstract class BatteryCharging {

    public static boolean isCharging(BatteryManager manager) {
        return manager.isCharging();
    }
}
