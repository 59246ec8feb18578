/*
 * Wraps a NoArgFunction so that running it later hands it to the static cc.b; CcRunnableC differs
 * only in calling cc.c.
 */
package app.adapters;

import com.chartboost.sdk.impl.cc;
import functions.NoArgFunction;

public final class CcRunnableB implements Runnable {

    public final NoArgFunction target;

    public CcRunnableB(final NoArgFunction target) {
        this.target = target;
    }

    @Override
    public final void run() {
        cc.b(this.target);
    }
}
