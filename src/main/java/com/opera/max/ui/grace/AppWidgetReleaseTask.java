/*
 * Runnable that defers a call to AppWidget.handleMobileDelayed on the captured widget until the
 * task is run.
 */
package com.opera.max.ui.grace;

public final class AppWidgetReleaseTask implements Runnable {
    public final AppWidget appWidget;

    public AppWidgetReleaseTask(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleMobileDelayed(this.appWidget);
    }
}
