/*
 * Implements n0_2 by binding an h0_2 owner and a b1_2 listener. Each string that arrives through
 * a(String) is forwarded, together with both bound values, to static h0_2.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.b1_2;
import com.chartboost.sdk.impl.h0_2;
import com.chartboost.sdk.impl.n0_2;

public final class StringCallbackWrapper implements n0_2 {
    public final h0_2 owner;
    public final b1_2 listener;

    public StringCallbackWrapper(h0_2 owner, b1_2 listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void a(String str) {
        h0_2.a(this.owner, this.listener, str);
    }
}
