/*
 * Week view click listener that sends each click, with the clicked view, to
 * DayPicker.WeekView.onPreviousClick for the picker fixed at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.DayPicker;

public final class DayPickerPreviousClickListener implements View.OnClickListener {
    public final DayPicker.WeekView picker;

    public DayPickerPreviousClickListener(DayPicker.WeekView instance) {
        picker = instance;
    }


    @Override
    public final void onClick(View view) {
        DayPicker.WeekView.onPreviousClick(picker, view);
    }
}
