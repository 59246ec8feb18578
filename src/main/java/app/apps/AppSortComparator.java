package app.apps;

import java.util.Comparator;

import com.opera.max.web.AppManager;

/**
 * Delegates to the adapter's usage comparison. The owner supplies the state that comparison uses.
 */
public final class AppSortComparator implements Comparator {
    public final AppUsageAdapter owner;

    public AppSortComparator(AppUsageAdapter appUsageAdapter) {
        this.owner = appUsageAdapter;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return AppUsageAdapter.accessCompareByDuration(this.owner, (AppManager.AppInfo) obj, (AppManager.AppInfo) obj2);
    }
}
