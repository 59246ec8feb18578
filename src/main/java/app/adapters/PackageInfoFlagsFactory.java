/*
 * Static pass-through that wraps a long bit mask in PackageManager.PackageInfoFlags.
 */
package app.adapters;

import android.content.pm.PackageManager;

public abstract class PackageInfoFlagsFactory {

    public static PackageManager.PackageInfoFlags packageInfoFlags(long value) {
        return PackageManager.PackageInfoFlags.of(value);
    }
}
