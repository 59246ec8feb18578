/*
 * Sorts apps whose ids are in the given set ahead of all others, then breaks ties with the
 * fallback comparator, or by label and id when the fallback is null; sortWithBlockedFirst builds
 * it.
 */
package app.apps;

import java.util.Comparator;
import java.util.Set;

import com.opera.max.web.AppManager;

public final class BlockedAppsComparator implements Comparator {
    public final Set blockedApps;
    public final Comparator fallback;

    public BlockedAppsComparator(Set set, Comparator comparator) {
        this.blockedApps = set;
        this.fallback = comparator;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return BlockedAppsFragment.AppListAdapter.compareAppsStatic(this.blockedApps, this.fallback, (AppManager.AppInfo) obj, (AppManager.AppInfo) obj2);
    }
}
