/*
 * Plan changes reported by PlanManager call WifiScanReportActivity.requestMenuUpdate for the
 * activity given at construction; the callback has no arguments to pass along.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.WifiScanReportActivity;
import com.opera.max.web.PlanManager;

public final class WifiScanReportListener implements PlanManager.PlanListener {
    public final WifiScanReportActivity activity;


    public WifiScanReportListener(WifiScanReportActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onPlanChanged() {
        WifiScanReportActivity.requestMenuUpdate(activity);
    }
}
