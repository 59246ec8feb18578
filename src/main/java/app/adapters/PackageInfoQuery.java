/*
 * Static pass-through fetching PackageInfo for a package name; an unknown package surfaces as
 * NameNotFoundException, which callers must catch or declare.
 */
package app.adapters;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoQuery {

    public static PackageInfo packageInfo(PackageManager manager, String packageName, PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return manager.getPackageInfo(packageName, flags);
    }
}
