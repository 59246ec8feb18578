/*
 * Orders UsageStats by last-used time, delegating to compareByLastUsed; both arguments must be
 * UsageStats.
 */
package com.opera.max.web;

import android.app.usage.UsageStats;

import java.util.Comparator;

public final class UsageStatsComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        return UsageAccessHelper.UsageStatsTracker.compareByLastUsed((UsageStats)lhs, (UsageStats)rhs);
    }
}
