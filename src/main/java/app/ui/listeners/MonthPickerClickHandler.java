package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MonthPicker;

/**
 * Click listener that passes the clicked view to firstMonthClicked for the held year header.
 */
public final class MonthPickerClickHandler implements View.OnClickListener {
    public final MonthPicker.YearHeader picker;

    public MonthPickerClickHandler(MonthPicker.YearHeader picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        MonthPicker.YearHeader.firstMonthClicked(picker, view);
    }
}
