/*
 * Runnable that invokes AppWidget.handleMobileToggle for the captured widget whenever it runs;
 * construction itself only stores the reference.
 */
package com.opera.max.ui.grace;

public final class AppWidgetStopTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetStopTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleMobileToggle(this.appWidget);
    }
}
