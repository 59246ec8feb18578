/*
 * Pairs a d_2 owner with a Runnable and, when a() runs, hands both to the static d_2.m0.
 */
package uncaught;

import U5.Z_2;

import V5.d_2;

public final class RunnableTask implements Z_2 {

    public final d_2 owner;

    public final Runnable runnable;

    public RunnableTask(d_2 owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public final void a() {
        d_2.m0(this.owner, this.runnable);
    }
}
