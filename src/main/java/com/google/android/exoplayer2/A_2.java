/*
 * Holds a target and, when invoked, passes it with the argument cast to G_2.T.
 */
package com.google.android.exoplayer2;

public final class A_2 implements P1.p_2.a_2 {
    public final s0_2 a;

    public A_2(s0_2 target) {
        this.a = target;
    }

    @Override
    public final void invoke(Object obj) {
        G_2.T(this.a, (u0_2.d_2) obj);
    }
}
