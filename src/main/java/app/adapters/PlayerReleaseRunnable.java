/*
 * Wraps one o9 so that running it later calls the static o9.a on that instance.
 */
package app.adapters;

import com.chartboost.sdk.impl.o9;

public final class PlayerReleaseRunnable implements Runnable {

    public final o9 target;

    public PlayerReleaseRunnable(final o9 target) {
        this.target = target;
    }

    @Override
    public final void run() {
        o9.a(this.target);
    }
}
