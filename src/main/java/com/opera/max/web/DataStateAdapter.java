/*
 * Hands each background data restriction change to VpnStateController.updateFlag64, for the owner
 * given at construction.
 */
package com.opera.max.web;

/**
 * Background data restriction changes re-evaluate only VpnStateController flag 64.
 */
public final class DataStateAdapter implements DataRestrictionMonitor.StateListener {
    public final VpnStateController owner;

    public DataStateAdapter(VpnStateController owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateChanged() {
        VpnStateController.updateFlag64(owner);
    }
}
