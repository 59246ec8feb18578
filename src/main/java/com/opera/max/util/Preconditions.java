package com.opera.max.util;

import android.util.Log;

/**
 * Checks of the program's own assumptions. A failed one is flagged in the log, with where it
 * happened, and the caller goes on: callers handle the bad case after checking.
 */
public final class Preconditions {
    private static final String TAG = "Preconditions";

    private Preconditions() {
    }

    public static void check(boolean condition) {
        if (!condition) {
            Log.e(TAG, "check failed", new IllegalStateException());
        }
    }

    public static void require(boolean condition) {
        check(condition);
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            Log.e(TAG, "argument check failed", new IllegalArgumentException());
        }
    }
}
