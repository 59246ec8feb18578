/*
 * Listens for AppWebRestrictions changes and, on each onChanged call, hands the captured AppWidget
 * to AppWidget.refreshFromMobile.
 */
package com.opera.max.ui.grace;

import com.opera.max.web.AppWebRestrictions;

public final class AppWidgetCallback implements AppWebRestrictions.ChangeListener {
    public final AppWidget appWidget;

    public AppWidgetCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // com.opera.max.web.AppWebRestrictions.ChangeListener
    public final void onChanged() {
        AppWidget.refreshFromMobile(this.appWidget);
    }
}
