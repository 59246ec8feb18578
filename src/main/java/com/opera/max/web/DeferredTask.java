/*
 * Runnable that, when run, passes its stored TrafficMonitor to the static TrafficMonitor.runPoll,
 * so a poll can go wherever a Runnable fits.
 */
package com.opera.max.web;

public final class DeferredTask implements Runnable {

    /* Member fields. (Final) */

    public final TrafficMonitor trafficMonitor;

    /* Constructor. */

    public DeferredTask(TrafficMonitor param) {
        trafficMonitor = param;
    }

    /* Final methods. */

    @Override
    public final void run() {
        TrafficMonitor.runPoll(trafficMonitor);
    }
}
