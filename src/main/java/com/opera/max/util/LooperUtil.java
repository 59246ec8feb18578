/*
 * Tells whether the calling thread is the given looper's thread.
 */
package com.opera.max.util;

import android.os.Looper;

public abstract class LooperUtil {
    public static boolean isLooperCurrentThread(Looper looper) {
        return looper.isCurrentThread();
    }
}
