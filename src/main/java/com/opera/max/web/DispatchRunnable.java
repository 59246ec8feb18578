/*
 * Holds an owner, a listener and a flag fixed at construction, so that a deferred run() passes all
 * three unchanged to TrafficAdjuster.runSampleFor.
 */
package com.opera.max.web;

public final class DispatchRunnable implements Runnable {
    public final boolean enabled;
    public final TrafficAdjuster owner;
    public final StateNotifier.Listener listener;

    public DispatchRunnable(TrafficAdjuster owner, StateNotifier.Listener listener, boolean enabled) {
        this.owner = owner;
        this.listener = listener;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        TrafficAdjuster.runSampleFor(this.owner, this.listener, this.enabled);
    }
}
