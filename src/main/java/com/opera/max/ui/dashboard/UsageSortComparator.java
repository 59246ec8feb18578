/*
 * Raw Comparator that casts both arguments to CountryFlag and leaves the ordering to
 * VpnFragment.LocationAdapter.compareLocations.
 */
package com.opera.max.ui.dashboard;

import java.util.Comparator;

import com.opera.max.web.CountryFlag;

public final class UsageSortComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return VpnFragment.LocationAdapter.compareLocations((CountryFlag) obj, (CountryFlag) obj2);
    }
}
