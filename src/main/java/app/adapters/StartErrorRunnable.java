/*
 * Holds a StartCallback and a StartError so that running it later passes both, in that order, to
 * the static qa.a; nothing is checked on construction.
 */
package app.adapters;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.impl.qa;

public final class StartErrorRunnable implements Runnable {

    public final StartCallback callback;

    public final StartError error;

    public StartErrorRunnable(final StartCallback callback, final StartError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        qa.a(this.callback, this.error);
    }
}
