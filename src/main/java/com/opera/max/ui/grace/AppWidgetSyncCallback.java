/*
 * ConfigLoader listener for an AppWidget: every onConfigChanged notification calls
 * AppWidget.refreshFromPrivacy with the widget given at construction.
 */
package com.opera.max.ui.grace;

import rules.ConfigLoader;

public final class AppWidgetSyncCallback implements ConfigLoader.ConfigListener {
    public final AppWidget appWidget;

    public AppWidgetSyncCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override
    public final void onConfigChanged() {
        AppWidget.refreshFromPrivacy(this.appWidget);
    }
}
