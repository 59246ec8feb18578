package app.ui.listeners;

import com.opera.max.ui.dashboard.WifiConnectedDevicesActivity;
import com.opera.max.web.PlanManager;

/**
 * On plan changes, calls WifiConnectedDevicesActivity.notifyChanged; the activity stays
 * reachable while this listener is registered.
 */
public final class WifiDevicesCallback implements PlanManager.PlanListener {
    public final WifiConnectedDevicesActivity wifiDevicesActivity;

    public WifiDevicesCallback(WifiConnectedDevicesActivity wifiDevicesActivity) {
        this.wifiDevicesActivity = wifiDevicesActivity;
    }

    @Override
    public void onPlanChanged() {
        WifiConnectedDevicesActivity.notifyChanged(wifiDevicesActivity);
    }
}
