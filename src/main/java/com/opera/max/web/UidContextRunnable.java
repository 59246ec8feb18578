/*
 * Holds an int and a Context and, when run, passes both unchanged to AuthTypes.apply.
 */
package com.opera.max.web;

import android.content.Context;

public final class UidContextRunnable implements Runnable {
    public final int secondaryName;
    public final Context ctx;

    public UidContextRunnable(int secondaryName, Context ctx) {
        this.secondaryName = secondaryName;
        this.ctx = ctx;
    }

    @Override
    public final void run() {
        AuthTypes.apply(this.secondaryName, this.ctx);
    }
}
