/*
 * Passes each value it receives, cast to Boolean, to DialogUtils.applyActionResult together with
 * the activity and dialog action it was built with.
 */
package com.opera.max.util;

import android.app.Activity;

public final class ActivityBooleanCallback implements BooleanCallback {
    public final Activity activity;
    public final DialogUtils.DialogAction callback;

    public ActivityBooleanCallback(Activity activity, DialogUtils.DialogAction callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        DialogUtils.applyActionResult(activity, callback, (Boolean) value);
    }
}
