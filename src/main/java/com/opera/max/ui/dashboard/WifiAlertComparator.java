/*
 * Adapts the static AlertsAdapter.compareAlerts into a Comparator. It casts both arguments to
 * AlertManager.Alert and passes along the adapter given at construction, so non-Alert elements
 * throw ClassCastException.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.web.AlertManager;

import java.util.Comparator;

public final class WifiAlertComparator implements Comparator {
    public WifiAlertComparator(WifiAlertsFragment.AlertsAdapter sortOrder) {
        this.sortOrder = sortOrder;
    } 
    @Override
    public final int compare(Object object, Object object2) 
    {
        return WifiAlertsFragment.AlertsAdapter.compareAlerts(sortOrder, (AlertManager.Alert) object, (AlertManager.Alert) object2);
    }
    public final WifiAlertsFragment.AlertsAdapter sortOrder;
}
