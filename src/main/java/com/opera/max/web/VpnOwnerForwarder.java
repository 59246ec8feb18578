package com.opera.max.web;

/**
 * Whitelist changes re-evaluate only ScreenMonitor flag 256.
 */
public final class VpnOwnerForwarder implements BatteryOptimizationManager.WhitelistListener {

    /* Member fields. (Final) */

    public final ScreenMonitor screenMonitor;

    /* Constructor. */

    public VpnOwnerForwarder(ScreenMonitor param) {
        screenMonitor = param;
    }

    /* Final methods. */

    @Override
    public final void onChanged() {
        ScreenMonitor.updateFlag256(screenMonitor);
    }
}
