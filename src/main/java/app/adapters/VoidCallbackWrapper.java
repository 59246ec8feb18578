/*
 * Implements the no-argument ld.b_2 callback by binding an h0_2 owner and an e2_2 listener, and on
 * each call passes both to static h0_2.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.e2_2;
import com.chartboost.sdk.impl.h0_2;
import com.chartboost.sdk.impl.ld;

public final class VoidCallbackWrapper implements ld.b_2 {
    public final h0_2 owner;
    public final e2_2 listener;

    public VoidCallbackWrapper(h0_2 owner, e2_2 listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void a() {
        h0_2.a(this.owner, this.listener);
    }
}
