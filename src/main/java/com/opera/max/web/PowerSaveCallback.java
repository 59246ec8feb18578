/*
 * Configuration listener that makes its BatteryOptimizationManager re-read AdTiming.isEnabled
 * through syncWithSettings on each change, refreshing only if the value changed.
 */
package com.opera.max.web;

import com.opera.max.util.ClientConfiguration;

public final class PowerSaveCallback implements ClientConfiguration.ConfigListener {
    public final BatteryOptimizationManager manager;

    public PowerSaveCallback(BatteryOptimizationManager BatteryOptimizationManager) {
        this.manager = BatteryOptimizationManager;
    }

    @Override
    public final void onConfigChanged() {
        BatteryOptimizationManager.syncWithSettings(this.manager);
    }
}
