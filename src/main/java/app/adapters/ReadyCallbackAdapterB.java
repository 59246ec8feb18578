/*
 * Implements g1_2 by keeping a b9, a OneArgFunction, a u7 and a v_2; each a(boolean) call forwards
 * them with the boolean, in that order, to the static b9.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.b9;
import com.chartboost.sdk.impl.g1_2;
import com.chartboost.sdk.impl.u7;
import functions.OneArgFunction;

public final class ReadyCallbackAdapterB implements g1_2 {

    public final b9 handler;

    public final OneArgFunction function;

    public final u7 first;

    public final com.chartboost.sdk.impl.v_2 second;

    public ReadyCallbackAdapterB(final b9 handler, final OneArgFunction function, final u7 first, final com.chartboost.sdk.impl.v_2 second) {
        this.handler = handler;
        this.function = function;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void a(final boolean result) {
        b9.a(this.handler, this.function, this.first, this.second, result);
    }
}
