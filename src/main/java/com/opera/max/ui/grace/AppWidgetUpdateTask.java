/*
 * Runnable that calls AppWidget.handleWifiDelayed on the stored widget when executed, so the call
 * can be posted for later.
 */
package com.opera.max.ui.grace;

public final class AppWidgetUpdateTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetUpdateTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleWifiDelayed(this.appWidget);
    }
}
