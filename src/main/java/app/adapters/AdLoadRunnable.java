/*
 * Wraps one c_2 so that running it later calls the static c_2.a on that instance.
 */
package app.adapters;

import com.chartboost.sdk.impl.c_2;

public final class AdLoadRunnable implements Runnable {

    public final c_2 target;

    public AdLoadRunnable(final c_2 target) {
        this.target = target;
    }

    @Override
    public final void run() {
        c_2.a(this.target);
    }
}
