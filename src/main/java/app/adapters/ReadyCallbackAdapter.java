/*
 * Implements g1_2 by capturing an n1_2 and four more objects at construction; each a(boolean) call
 * forwards all five plus the boolean, in field order, to the static n1_2.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.a0_2;
import com.chartboost.sdk.impl.b1_2;
import com.chartboost.sdk.impl.g1_2;
import com.chartboost.sdk.impl.i1_2;
import com.chartboost.sdk.impl.n1_2;

public final class ReadyCallbackAdapter implements g1_2 {

    public final n1_2 handler;

    public final b1_2 first;

    public final com.chartboost.sdk.impl.v_2 second;

    public final a0_2 third;

    public final i1_2 fourth;

    /**
     * The handler is passed to n1_2.a as its first argument rather than used as the receiver, and
     * none of the five values is null-checked.
     */
    public ReadyCallbackAdapter(n1_2 handler, final b1_2 first, final com.chartboost.sdk.impl.v_2 second, final a0_2 third, final i1_2 fourth) {
        this.handler = handler;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void a(final boolean result) {
        n1_2.a(this.handler, this.first, this.second, this.third, this.fourth, result);
    }
}
