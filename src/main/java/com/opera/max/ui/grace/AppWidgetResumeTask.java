/*
 * Runnable that, once run, calls AppWidget.handleWifiToggle with the widget given to its
 * constructor; construction only stores the reference.
 */
package com.opera.max.ui.grace;

public final class AppWidgetResumeTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetResumeTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleWifiToggle(this.appWidget);
    }
}
