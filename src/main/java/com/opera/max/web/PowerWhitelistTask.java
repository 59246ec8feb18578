/*
 * Runnable that makes its BatteryOptimizationManager recompute the combined value and notify
 * listeners if it flipped; setEnabledByUser posts it to the main thread.
 */
package com.opera.max.web;

public final class PowerWhitelistTask implements Runnable {
    public final BatteryOptimizationManager manager;

    public PowerWhitelistTask(BatteryOptimizationManager BatteryOptimizationManager) {
        this.manager = BatteryOptimizationManager;
    }

    @Override
    public final void run() {
        BatteryOptimizationManager.onWhitelistChanged(this.manager);
    }
}
