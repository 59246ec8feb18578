/*
 * Wraps the static comparison in a Comparator instance so it can be handed to sorting calls such
 * as List.sort.
 */
package com.opera.max.webapps;

import com.opera.max.web.AppManager;

import java.util.Comparator;

/**
 * Orders apps by WebAppUtils.compareAscending.
 */
final class AscendingDataComparator implements Comparator<AppManager.AppInfo> {
    @Override
    public int compare(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        return WebAppUtils.compareAscending(app1, app2);
    }
}
