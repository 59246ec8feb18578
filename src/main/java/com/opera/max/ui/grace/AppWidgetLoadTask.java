/*
 * Runnable wrapper that calls AppWidget.handleBackgroundDelayed on the held widget when run, so
 * the call can be scheduled.
 */
package com.opera.max.ui.grace;

public final class AppWidgetLoadTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetLoadTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleBackgroundDelayed(this.appWidget);
    }
}
