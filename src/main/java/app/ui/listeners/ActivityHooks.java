/*
 * Holds shared static state, a raw list and two flags, beside static hooks that take an Intent or
 * Bundle; both boolean checks answer false for any input.
 */
package app.ui.listeners;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityHooks {
    public static final List pendingItems = new ArrayList();

    public static boolean handled = false;

    public static boolean restorable = false;

    public static void onRestore(Bundle bundle) {
    }

    public static boolean isHandled(Intent intent) {
        return false;
    }

    public static boolean canRestore(Bundle bundle) {
        return false;
    }
}
