/*
 * Wraps the static comparison in a Comparator instance so it can be handed to sorting calls such
 * as Collections.sort.
 */
package com.opera.max.webapps;

import com.opera.max.web.AppManager;

import java.util.Comparator;

/**
 * Orders apps by WebAppUtils.compareDescending.
 */
final class DescendingDataComparator implements Comparator<AppManager.AppInfo> {
    @Override
    public int compare(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        return WebAppUtils.compareDescending(app1, app2);
    }
}
