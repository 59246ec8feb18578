package com.opera.max.ui.lockscreen;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import com.opera.max.BoostApplication;

/**
 * Tells how long the battery still needs to charge full.
 */
final class UpdateTask {
    private static UpdateTask instance;

    private final BatteryManager batteryManager;

    private UpdateTask(Context context) {
        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    static synchronized UpdateTask getInstance() {
        if (instance == null) {
            instance = new UpdateTask(BoostApplication.getAppContext());
        }
        return instance;
    }

    /**
     * In milliseconds; 0 or less while the system has no estimate.
     */
    long getTimeRemaining() {
        if (batteryManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        return batteryManager.computeChargeTimeRemaining();
    }
}
