package com.opera.max.ui.lockscreen;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The charging state read from a battery-changed broadcast.
 */
final class StatusInfo {
    private final int status;
    private final boolean plugged;

    StatusInfo(Intent batteryIntent) {
        status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    boolean isFullyCharged() {
        return plugged && status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * A remaining charge time exists only while the device charges.
     */
    boolean hasTimeRemaining() {
        return plugged && status == BatteryManager.BATTERY_STATUS_CHARGING;
    }
}
