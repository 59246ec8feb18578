/*
 * Passes straight through to PendingIntent.getActivity, so callers choose every flag themselves,
 * including whether the intent is immutable.
 */
package compat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * PendingIntent factories as the managers call them.
 */
public final class PendingIntents {
    private PendingIntents() {
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
