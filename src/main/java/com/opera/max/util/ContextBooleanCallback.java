/*
 * Passes each value it receives, cast to Boolean, to DialogUtils.applyResult with the stored
 * context.
 */
package com.opera.max.util;

import android.content.Context;

public final class ContextBooleanCallback implements BooleanCallback {
    public final Context context;

    public ContextBooleanCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void accept(Object value) {
        DialogUtils.applyResult(context, (Boolean) value);
    }
}
