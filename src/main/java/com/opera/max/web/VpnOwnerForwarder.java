package com.opera.max.web;

/**
 * Whitelist changes re-evaluate only VpnStateController flag 256.
 */
public final class VpnOwnerForwarder implements BatteryOptimizationManager.WhitelistListener {

    /* Member fields. (Final) */

    public final VpnStateController screenMonitor;

    /* Constructor. */

    public VpnOwnerForwarder(VpnStateController param) {
        screenMonitor = param;
    }

    /* Final methods. */

    @Override
    public final void onChanged() {
        VpnStateController.updateFlag256(screenMonitor);
    }
}
