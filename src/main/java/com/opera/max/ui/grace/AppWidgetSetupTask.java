/*
 * Runnable holding an AppWidget and an access type; running it passes both to
 * AppWidget.handleDelayedAccess, whereas AppWidgetBindTask sends the same pair to handleAccess.
 */
package com.opera.max.ui.grace;

public final class AppWidgetSetupTask implements Runnable {
    public final AppWidget appWidget;
    public final AppWidget.AccessType accessType;

    public AppWidgetSetupTask(AppWidget appWidget, AppWidget.AccessType accessType) {
        this.appWidget = appWidget;
        this.accessType = accessType;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleDelayedAccess(this.appWidget, this.accessType);
    }
}
