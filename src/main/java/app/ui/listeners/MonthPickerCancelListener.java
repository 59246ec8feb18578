package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MonthPicker;

/**
 * Sends clicks to YearPanel.firstMonthClicked for the panel fixed at construction.
 */
public final class MonthPickerCancelListener implements View.OnClickListener {
    public final MonthPicker.YearPanel picker;

    public MonthPickerCancelListener(MonthPicker.YearPanel picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View view) {
        MonthPicker.YearPanel.firstMonthClicked(picker, view);
    }
}
