package com.opera.max.web;

/**
 * A count of requests (a BlockingEntry) waiting to be stored, and whether it came from the
 * background. It is stored under the latest network state that it fits.
 */
public class PlanFilter {
    public final BlockingEntry planSet;
    public final boolean flag;

    public PlanFilter(BlockingEntry planSet, boolean flag) {
        this.planSet = planSet;
        this.flag = flag;
    }

    /**
     * The state's network must be the entry's. An app's own requests are counted only through the
     * VPN, so for them the state must also have had the VPN on.
     */
    public boolean matches(NetworkState.NetworkSnapshot snapshot, boolean isApp) {
        return planSet.matchesSnapshot(snapshot) && (!isApp || snapshot.isVpnActive());
    }
}
