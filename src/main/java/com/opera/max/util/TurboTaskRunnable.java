/*
 * Adapts a TurboClient.NetworkState.RetryTask to Runnable: run passes the stored task to the
 * static RetryTask.runTask.
 */
package com.opera.max.util;

public final class TurboTaskRunnable implements Runnable {
    public final TurboClient.NetworkState.RetryTask target;

    public TurboTaskRunnable(final TurboClient.NetworkState.RetryTask target) {
        this.target = target;
    }

    @Override
    public final void run() {
        TurboClient.NetworkState.RetryTask.runTask(this.target);
    }
}
