/*
 * A Runnable that carries an AppWidget and an access type, and when run passes both to
 * AppWidget.handleAccess, so the call can be posted for later.
 */
package com.opera.max.ui.grace;

public final class AppWidgetBindTask implements Runnable {
    public final AppWidget appWidget;
    public final AppWidget.AccessType accessType;

    public AppWidgetBindTask(AppWidget appWidget, AppWidget.AccessType accessType) {
        this.appWidget = appWidget;
        this.accessType = accessType;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppWidget.handleAccess(this.appWidget, this.accessType);
    }
}
