/*
 * Week view click listener that forwards each click, with its view, to
 * DayPicker.WeekView.onTodayClick for the picker given at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.DayPicker;

public final class DayPickerTodayClickListener implements View.OnClickListener {
    public final DayPicker.WeekView picker;

    public DayPickerTodayClickListener(DayPicker.WeekView instance) {
        picker = instance;
    }


    @Override
    public final void onClick(View view) {
        DayPicker.WeekView.onTodayClick(picker, view);
    }
}
