package com.opera.max.ui.grace;

/**
 * Calls refreshFromPrivacy on the widget whenever the loaded config changes.
 */
public final class AppWidgetSyncCallback implements ConfigManager.ConfigLoader.ConfigListener {
    public final AppWidget appWidget;

    public AppWidgetSyncCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // com.opera.max.ui.grace.ConfigManager.ConfigLoader.ConfigListener
    public final void onConfigChanged() {
        AppWidget.refreshFromPrivacy(this.appWidget);
    }
}
