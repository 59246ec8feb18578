/*
 * Click listener that binds an AppWidget to one AppCompatImageView; on a click it forwards the
 * widget, that image view and the clicked view to AppWidget.handleCompactToggle.
 */
package com.opera.max.ui.grace;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public final class AppWidgetIconClickListener implements View.OnClickListener {
    public final AppWidget appWidget;
    /**
     * Fixed at construction, so the same image view is passed on every click, whichever view was
     * clicked.
     */
    public final AppCompatImageView imageView;

    public AppWidgetIconClickListener(AppWidget appWidget, AppCompatImageView appCompatImageView) {
        this.appWidget = appWidget;
        this.imageView = appCompatImageView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppWidget.handleCompactToggle(this.appWidget, this.imageView, view);
    }
}
