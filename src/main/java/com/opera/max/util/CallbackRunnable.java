/*
 * Adapts a TurboClient.TurboCallback to Runnable: run passes the stored callback to the static
 * TurboClient.runCallback.
 */
package com.opera.max.util;

public final class CallbackRunnable implements Runnable {
    public final TurboClient.TurboCallback target;

    public CallbackRunnable(final TurboClient.TurboCallback target) {
        this.target = target;
    }

    @Override
    public final void run() {
        TurboClient.runCallback(this.target);
    }
}
