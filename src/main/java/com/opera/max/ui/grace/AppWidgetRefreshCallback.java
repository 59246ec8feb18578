/*
 * Implements ScrollListener for an AppWidget: every onScroll callback triggers
 * AppWidget.refreshFromWifi on the widget captured at construction.
 */
package com.opera.max.ui.grace;

import ipc.ScrollListener;

public final class AppWidgetRefreshCallback implements ScrollListener {
    public final AppWidget appWidget;

    public AppWidgetRefreshCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override
    public final void onScroll() {
        AppWidget.refreshFromWifi(this.appWidget);
    }
}
