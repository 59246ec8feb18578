/*
 * Adapts a static MonthAdapter handler to the View.OnClickListener interface, so a view can route
 * its clicks, with itself as the argument, to one adapter.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MonthPicker;

/**
 * Sends clicks to MonthAdapter.previousYearClicked for the adapter fixed at construction.
 */
public final class MonthPickerClickListener implements View.OnClickListener {
    public final MonthPicker.MonthAdapter picker;

    public MonthPickerClickListener(MonthPicker.MonthAdapter picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        MonthPicker.MonthAdapter.previousYearClicked(picker, view);
    }
}
