/*
 * Runnable that calls UsageStatsTracker.launchOverlayOf on the tracker given at construction, so
 * the call can be passed around and run later.
 */
package com.opera.max.web;

public final class UsageStatsTask implements Runnable {

    public final UsageAccessHelper.UsageStatsTracker target;

    public UsageStatsTask(UsageAccessHelper.UsageStatsTracker target) {
        this.target = target;
    }

    @Override
    public final void run() {
        UsageAccessHelper.UsageStatsTracker.launchOverlayOf(target);
    }
}
