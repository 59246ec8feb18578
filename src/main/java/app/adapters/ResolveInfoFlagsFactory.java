/*
 * Static pass-through wrapping a long bit mask in PackageManager.ResolveInfoFlags, the form
 * IntentActivityQuery expects.
 */
package app.adapters;

import android.content.pm.PackageManager;

public abstract class ResolveInfoFlagsFactory {

    public static PackageManager.ResolveInfoFlags resolveInfoFlags(long value) {
        return PackageManager.ResolveInfoFlags.of(value);
    }
}
