package app.apps;

import java.util.Comparator;

import com.opera.max.web.AppManager;

/**
 * Compares by requests. The primary-only flag chosen at construction is passed on every
 * comparison.
 */
public final class FilteredAppComparator implements Comparator {
    public final boolean filtered;
    public final AppUsageAdapter owner;

    public FilteredAppComparator(AppUsageAdapter appUsageAdapter, boolean filtered) {
        this.owner = appUsageAdapter;
        this.filtered = filtered;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return AppUsageAdapter.accessCompareByRequests(this.owner, this.filtered, (AppManager.AppInfo) obj, (AppManager.AppInfo) obj2);
    }
}
