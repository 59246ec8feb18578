/*
 * Adapts ConnectivityMonitor network callbacks to the AppWidget: each onNetworkChanged forwards
 * the held widget and the reported NetworkInfo to AppWidget.onNetworkInfo.
 */
package com.opera.max.ui.grace;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class AppWidgetConnectivityListener implements ConnectivityMonitor.NetworkListener {
    public final AppWidget appWidget;

    public AppWidgetConnectivityListener(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // com.opera.max.web.ConnectivityMonitor.NetworkListener
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        // No null check is made here on networkInfo; it is passed on exactly as received.
        AppWidget.onNetworkInfo(this.appWidget, networkInfo);
    }
}
