package com.opera.max.ui.grace;

/**
 * Calls refreshFromWifi on the widget for every scroll event that is reported.
 */
public final class AppWidgetRefreshCallback implements ScrollObserver.ScrollListener {
    public final AppWidget appWidget;

    public AppWidgetRefreshCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // com.opera.max.ui.grace.ScrollObserver.ScrollListener
    public final void onScrolled() {
        AppWidget.refreshFromWifi(this.appWidget);
    }
}
