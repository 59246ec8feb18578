package com.opera.max.ui.v2;

import android.content.Intent;

/**
 * The extra of a forced dialog screen: one opened on demand, shown whatever the state it warns of
 * and closed only by the user.
 */
final class DialogIntents {
    static final String EXTRA_FORCED = "com.opera.max.ui.v2.extra.FORCED";

    private DialogIntents() {
    }

    static boolean isForced(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FORCED, false);
    }
}
