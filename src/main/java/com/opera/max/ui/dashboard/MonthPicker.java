/*
 * Shows a month picker for a timeline: the adapter lists the twelve months of one year under a
 * header with year controls, and each month item subscribes to the data range for its month.
 * Changing the year moves every item to the new year and refreshes it, and the year cannot go
 * below 1970. The picker label shows the chosen month and year, or a "this month" text for the
 * current month.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import drawables.RoundedColorDrawable;
import app.ui.StringUtils;
import app.ui.listeners.MonthPickerCancelListener;
import app.ui.listeners.MonthPickerClickHandler;
import app.ui.listeners.MonthPickerClickListener;
import app.ui.listeners.TimelineHost;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

public class MonthPicker extends BasePicker {

    public static class MonthAdapter extends TimelineListAdapter {
        private final TextView yearLabel;

        /**
         * Starts at the device's current year and is changed only through setYear.
         */
        private int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        MonthAdapter(ViewGroup parent, int queryId, DataMode dataMode) {
            super(parent.getContext(), dataMode);
            Calendar calendar = Calendar.getInstance();
            // Clearing first resets the other fields, so the reference time is midnight on the
            // first day of the year.
            calendar.clear();
            calendar.set(Calendar.YEAR, currentYear);
            referenceTime = calendar.getTimeInMillis();

            // Items are added in month order, so an item's index matches its Calendar month
            // number.
            for (int i = Calendar.JANUARY; i <= Calendar.DECEMBER; i++) {
                items.add(new MonthItem(itemCallback, queryId, i, currentYear));
            }

            emptyView = inflater.inflate(AppResources.Layouts.month_picker_header, parent, false);
            emptyView.findViewById(AppResources.Ids.year_selector).setBackground(
                new RoundedColorDrawable(ContextCompat.getColor(emptyView.getContext(), AppResources.ColorRes.year_selector_background), 2.0f)
            );
            yearLabel = (TextView) emptyView.findViewById(AppResources.Ids.year_label);
            yearLabel.setOnClickListener(new MonthPickerClickHandler(this));
            yearLabel.setText(StringUtils.formatNumber(currentYear));
            emptyView.findViewById(AppResources.Ids.previous_year).setOnClickListener(new MonthPickerClickListener(this));

            // The control found by setNextYearButtonVisible is hidden when the starting year is
            // already 1970, the lowest year allowed.
            if (currentYear == 1970)
                setNextYearButtonVisible(false);

            emptyView.findViewById(AppResources.Ids.next_year).setOnClickListener(new MonthPickerCancelListener(this));
        }

        @Override
        public void refresh() {
            // Moves every item to the year held in referenceTime.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(referenceTime);
            int year = calendar.get(Calendar.YEAR);
            setYear(year);
        }

        private void selectFirstMonth(View clickedView) {
            // Clicks only when the first month's entry is enabled.
            if (isEnabled(0))
                performItemClick(0); // months were created in order and the first is at index 0
        }

        private void showPreviousYear(View clickedView) {
            Analytics.sendEvent(isMobileMode() ?
                    AnalyticsEvent.MOBILE_MONTHLY_PICKER_YEAR_CHANGED
                    : AnalyticsEvent.WIFI_MONTHLY_PICKER_YEAR_CHANGED);

            int year = currentYear;
            // Never goes below 1970; at 1970 the control is hidden, so no further step back is
            // offered.
            if (year > 1970)
                setYear(--year);
            if (currentYear == 1970)
                setNextYearButtonVisible(false);
        }

        private void showNextYear(View clickedView) {
            Analytics.sendEvent(isMobileMode() ?
                    AnalyticsEvent.MOBILE_MONTHLY_PICKER_YEAR_CHANGED
                    : AnalyticsEvent.WIFI_MONTHLY_PICKER_YEAR_CHANGED);

            int year = currentYear;
            setYear(++year);
            // Reaching 1971 from 1970 makes the control visible again.
            if (currentYear == 1971)
                setNextYearButtonVisible(true);
        }

        public static void previousYearClicked(MonthPicker.MonthAdapter dialog, View ignored) {
            dialog.showPreviousYear(ignored);
        }

        public static void firstMonthClicked(MonthPicker.MonthAdapter dialog, View ignored) {
            dialog.selectFirstMonth(ignored);
        }

        public static void nextYearClicked(MonthPicker.MonthAdapter dialog, View ignored) {
            dialog.showNextYear(ignored);
        }

        private void setNextYearButtonVisible(boolean visible) {
            // Toggles the view with id previous_year, and makes it unclickable as well as
            // invisible.
            View nextYearButton = emptyView.findViewById(AppResources.Ids.previous_year);
            nextYearButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            nextYearButton.setClickable(visible);
        }

        private void setYear(int year) {
            // A call with the same year changes nothing, so items are neither resubscribed nor
            // refreshed.
            if (currentYear != year) {
                currentYear = year;
                yearLabel.setText(StringUtils.formatNumber(year));
                for (WebSubscription holder : (List<WebSubscription>) items) {
                    MonthItem monthHolder = (MonthItem) holder;
                    monthHolder.setYear(year);
                    refreshItem(holder, false);
                }
            }
        }
    }

    /**
     * One month of one year; the month stays fixed and only the year moves.
     */
    private static class MonthItem extends WebSubscription {
        private final int month;
        private int year;

        MonthItem(TimelineHost timelineHost, int queryId, int month, int year) {
            super(timelineHost, queryId);
            this.month = month;
            this.year = year;

            TimeSpan timeSpan = buildRange();
            subscribe(timeSpan);
            // The title shows only the month name, so it does not need to change when setYear
            // changes the year.
            setTitle(DateUtils.formatDateTime(
                    timelineHost.getContext(), timeSpan.getStart(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
        }

        /**
         * Runs from the first instant of the month in local time to the first instant of the next
         * month; for month index 1 (February) the length is 28 or 29 days, depending on the year.
         */
        private TimeSpan buildRange() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            long startTime = calendar.getTimeInMillis();
            long stopTime = TimeSpan.addMonths(startTime, 1);
            return new TimeSpan(startTime, stopTime - startTime);
        }

        void setYear(int year) {
            // Resubscribes only when the year actually changes.
            if (this.year != year) {
                this.year = year;
                TimeSpan timeSpan = buildRange();
                subscribe(timeSpan);
            }
        }
    }

    private String placeholderText;

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPlaceholder(context);
    }

    private void loadPlaceholder(Context context) {
        placeholderText = context.getString(AppResources.StringIds.this_month);
    }

    @Override
    protected void onTimeChanged(long timeInMillis) {
        String dateText = DateUtils.formatDateTime(getContext(), timeInMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);

        // A time inside the current month shows the placeholder text in place of the formatted
        // month and year.
        if (TimeSpan.isInThisMonth(timeInMillis))
            dateText = placeholderText;

        label.setText(dateText);
    }

    @Override
    protected TimelineListAdapter createAdapter(int queryId, DataMode dataMode) {
        return new MonthAdapter(this, queryId, dataMode);
    }
}
