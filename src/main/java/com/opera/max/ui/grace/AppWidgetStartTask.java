/*
 * Runnable that calls AppWidget.handleBackgroundToggle on its stored widget each time run is
 * invoked, so the call can be deferred.
 */
package com.opera.max.ui.grace;

public final class AppWidgetStartTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetStartTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleBackgroundToggle(this.appWidget);
    }
}
