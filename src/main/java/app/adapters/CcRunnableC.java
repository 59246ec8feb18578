/*
 * Wraps a NoArgFunction so that running it later passes it, and nothing else, to the static cc.c.
 */
package app.adapters;

import com.chartboost.sdk.impl.cc;
import functions.NoArgFunction;

public final class CcRunnableC implements Runnable {

    public final NoArgFunction target;

    public CcRunnableC(final NoArgFunction target) {
        this.target = target;
    }

    @Override
    public final void run() {
        cc.c(this.target);
    }
}
