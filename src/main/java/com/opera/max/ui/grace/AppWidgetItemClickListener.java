/*
 * Routes AdapterView item clicks for an AppWidget to AppWidget.handleItemClick, passing the
 * adapter view, the clicked row view, its position and its row id unchanged.
 */
package com.opera.max.ui.grace;

import android.view.View;
import android.widget.AdapterView;

public final class AppWidgetItemClickListener implements AdapterView.OnItemClickListener {
    public final AppWidget appWidget;

    public AppWidgetItemClickListener(AppWidget appWidget) {
        this.appWidget = appWidget;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long id) {
        AppWidget.handleItemClick(this.appWidget, adapterView, view, i, id);
    }
}
