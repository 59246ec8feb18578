/*
 * Adapts a OneArgFunction to ValueListener: each onValue call hands the stored function and the
 * value it received to the static b2_2.a.
 */
package app.adapters;

import callbacks.ValueListener;
import com.chartboost.sdk.impl.b2_2;
import functions.OneArgFunction;

public final class ObjectCallbackAdapter implements ValueListener {

    public final OneArgFunction function;

    public ObjectCallbackAdapter(final OneArgFunction function) {
        this.function = function;
    }

    @Override
    public final void onValue(final Object value) {
        b2_2.a(this.function, value);
    }
}
