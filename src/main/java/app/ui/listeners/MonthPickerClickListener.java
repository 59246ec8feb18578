package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MonthPicker;

/**
 * Sends clicks to YearPanel.previousYearClicked for the panel fixed at construction.
 */
public final class MonthPickerClickListener implements View.OnClickListener {
    public final MonthPicker.YearPanel picker;

    public MonthPickerClickListener(MonthPicker.YearPanel picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        MonthPicker.YearPanel.previousYearClicked(picker, view);
    }
}
