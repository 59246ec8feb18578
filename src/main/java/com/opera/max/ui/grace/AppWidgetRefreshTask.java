/*
 * Runnable that, when executed, invokes AppWidget.handleSavingsEnable for the widget it was built
 * with, so the call can be deferred.
 */
package com.opera.max.ui.grace;

public final class AppWidgetRefreshTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetRefreshTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleSavingsEnable(this.appWidget);
    }
}
