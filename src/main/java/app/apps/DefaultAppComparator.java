/*
 * Stateless comparator that orders AppInfo entries by passing both to
 * AppUsageAdapter.accessCompareByName.
 */
package app.apps;

import java.util.Comparator;

import com.opera.max.web.AppManager;

public final class DefaultAppComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return AppUsageAdapter.accessCompareByName((AppManager.AppInfo) obj, (AppManager.AppInfo) obj2);
    }
}
