package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MonthPicker;

/**
 * Click listener that passes the clicked view to firstMonthClicked for the held month adapter.
 */
public final class MonthPickerClickHandler implements View.OnClickListener {
    public final MonthPicker.MonthAdapter picker;

    public MonthPickerClickHandler(MonthPicker.MonthAdapter picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        MonthPicker.MonthAdapter.firstMonthClicked(picker, view);
    }
}
