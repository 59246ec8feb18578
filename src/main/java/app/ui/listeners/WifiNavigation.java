/*
 * Opens Wi-Fi screens behind feature flags; each method does nothing when its flag is off.
 */
package app.ui.listeners;

import com.opera.max.global.R;

import android.content.Context;
import android.widget.Toast;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.opera.max.ui.dashboard.WifiAlertsActivity;
import com.opera.max.ui.dashboard.WifiScanReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.ConnectivityMonitor;

public abstract class WifiNavigation {

    public static void openWifiAlerts(Context context) {
        if (FeatureFlags.isWifiAlertsEnabled()) {
            WifiAlertsActivity.start(context);
        }
    }

    public static void openWifiScanReport(Context context) {
        if (FeatureFlags.isWifiScanEnabled()) {
            // The scan report opens only while Wi-Fi is connected, and the WIFI_SCAN event is
            // logged just before it starts; otherwise a short toast is shown and nothing is
            // logged.
            if (ConnectivityMonitor.getInstance(context).isWifiConnected()) {
                Analytics.logEvent(AnalyticsEvent.WIFI_SCAN);
                WifiScanReportActivity.start(context);
            } else {
                Toast.makeText(context, R.string.wifiNotConnected, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
