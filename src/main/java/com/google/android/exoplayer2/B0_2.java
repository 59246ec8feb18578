/*
 * Holds a target and, when run, passes it to A0_2.c_2.a.
 */
package com.google.android.exoplayer2;

public final class B0_2 implements Runnable {
    public final A0_2 b;

    public B0_2(A0_2 target) {
        this.b = target;
    }

    @Override
    public final void run() {
        A0_2.c_2.a(this.b);
    }
}
