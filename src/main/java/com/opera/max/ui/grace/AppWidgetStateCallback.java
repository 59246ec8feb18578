/*
 * Subscribes an AppWidget to WebAppSelection changes: each onSelectionChanged call forwards the
 * stored widget to AppWidget.refreshFromSavings, and the listener keeps a strong reference to that
 * widget.
 */
package com.opera.max.ui.grace;

import com.opera.max.web.WebAppSelection;

public final class AppWidgetStateCallback implements WebAppSelection.SelectionListener {
    public final AppWidget appWidget;

    public AppWidgetStateCallback(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // com.opera.max.web.WebAppSelection.SelectionListener
    public final void onSelectionChanged() {
        AppWidget.refreshFromSavings(this.appWidget);
    }
}
