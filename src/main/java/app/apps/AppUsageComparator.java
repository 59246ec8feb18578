/*
 * Orders AppInfo entries by passing both, with the owning adapter, to
 * AppUsageAdapter.accessCompareBySavings; any element that is not an AppManager.AppInfo fails the
 * cast.
 */
package app.apps;

import java.util.Comparator;

import com.opera.max.web.AppManager;

public final class AppUsageComparator implements Comparator {
    public final AppUsageAdapter owner;

    public AppUsageComparator(AppUsageAdapter appUsageAdapter) {
        this.owner = appUsageAdapter;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return AppUsageAdapter.accessCompareBySavings(this.owner, (AppManager.AppInfo) obj, (AppManager.AppInfo) obj2);
    }
}
