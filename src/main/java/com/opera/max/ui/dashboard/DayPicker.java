/*
 * Picks a day from a week strip and labels it "today", "yesterday" or a short date. Its adapter,
 * WeekView, holds seven DayCell items for consecutive days. A header shows the week's date range,
 * the week number and previous/next/today controls. Every week change goes through setWeekStart,
 * which updates the header, moves each cell to its new day, refreshes it and then refreshes the
 * popup. Each DayCell subscribes to a one-day TimeSpan and titles itself with a locale-aware
 * weekday-and-day pattern.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.listeners.DayPickerNextClickListener;
import app.ui.listeners.DayPickerPreviousClickListener;
import app.ui.listeners.TimelineHost;
import app.ui.listeners.DayPickerTodayClickListener;
import drawables.RoundedColorDrawable;
import resources.ColorIds;
import res.LayoutIds;
import com.opera.max.ui.dashboard.StringIds;
import res.ViewIds;
import app.ui.StringUtils;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayPicker extends BasePicker {

	private String todayLabel;
	private String yesterdayLabel;

	public DayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadLabels(context);
	}

	private void loadLabels(Context context) {
		todayLabel = context.getString(StringIds.today);
		yesterdayLabel = context.getString(StringIds.yesterday);
	}

	@Override
	protected TimelineListAdapter createAdapter(int screenId, DataMode category) {
		return new WeekView(this, screenId, category);
	}

	/**
	 * Today is tested before yesterday; any other day is shown as a date without the year.
	 */
	@Override
	protected void onTimeChanged(long time) {
		if (TimeSpan.isToday(time)) {
			label.setText(todayLabel);
		} else if (TimeSpan.isYesterday(time)) {
			label.setText(yesterdayLabel);
		} else {
			String str = DateUtils.formatDateTime(getContext(), time,
					DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
			label.setText(str);
		}
	}

	public class WeekView extends TimelineListAdapter {

		private final TextView rangeText;
		private final TextView weekNumberText;
		private final String weekFormat;

		/**
		 * Used only when the localized week format has no %d placeholder; exactly one of
		 * weekFormat and fallbackLabel is non-null.
		 */
		private final String fallbackLabel;

		/**
		 * Start of the displayed week; cell i always covers the day i days after it.
		 */
		private long weekStart;

		WeekView(ViewGroup parent, int screenId, DataMode category) {
			super(parent.getContext(), category);

			String tmp = parent.getContext().getString(StringIds.week_number_format);

			// A format such as "W%d" gives "W12" for week 12; without the placeholder the text
			// becomes the week word, a space, and the localized number.
			if (tmp.contains("%d")) {
				weekFormat = tmp;
				fallbackLabel = null;
			} else {
				weekFormat = null;
				fallbackLabel = parent.getContext().getString(StringIds.week);
			}

			long tNow = TimeSpan.now();
			this.weekStart = TimeSpan.startOfWeek(tNow);
			// refresh() later returns the strip to the week holding this start of today.
			this.referenceTime = TimeSpan.startOfDay(tNow);

			long t = weekStart;

			for (int i = 0; i < 7; i++) {
				// Each cell starts one calendar day after the previous one, stepped with addDays
				// rather than a fixed millisecond count.
				items.add(new DayCell(itemCallback, screenId, t));
				t = TimeSpan.addDays(t, 1);
			}

			// The header is kept in emptyView; setNavVisible and updateLabels look up their views
			// inside it.
			emptyView = inflater.inflate(LayoutIds.day_picker_week_header, parent, false);
			emptyView.findViewById(ViewIds.week_header_panel)
					.setBackground(new RoundedColorDrawable(
							ContextCompat.getColor(emptyView.getContext(), ColorIds.week_header_background), 2f));
			emptyView.findViewById(ViewIds.week_header_title).setOnClickListener(new DayPickerTodayClickListener(this));

			rangeText = (TextView)emptyView.findViewById(ViewIds.week_range);
			weekNumberText = (TextView)emptyView.findViewById(ViewIds.week_number);
			updateLabels();

			emptyView.findViewById(ViewIds.previous_week).setOnClickListener(new DayPickerPreviousClickListener(this));
			// The previous-week button is hidden for week starts before this point in time
			if (weekStart < 608400000L)
				setNavVisible(false);

			emptyView.findViewById(ViewIds.next_week).setOnClickListener(new DayPickerNextClickListener(this));
		}

		/**
		 * The three static methods take the adapter explicitly, so a separate listener object
		 * holding a WeekView can forward clicks.
		 */
		public static void onNextClick(WeekView weekView, View v) {
			weekView.nextWeek(v);
		}

		public static void onPreviousClick(WeekView weekView, View v) {
			weekView.previousWeek(v);
		}

		public static void onTodayClick(WeekView weekView, View v) {
			weekView.goToday(v);
		}

		private void goToday(View v) {
			// Moves to the current week and selects today's cell, only when that cell is enabled.
			long today = TimeSpan.startOfDay(TimeSpan.now());
			setWeekStart(TimeSpan.startOfWeek(today));
			setNavVisible(weekStart >= 608400000L);
			long t = weekStart;
			// Scans the cells for the day range [t, next) holding today. For a week starting
			// Monday and a Wednesday today, the scan stops at index 2.
			for (int i = 0; i < items.size(); i++) {
				long next = TimeSpan.addDays(t, 1);
				if (today >= t && today < next) {
					if (isEnabled(i)) {
						performItemClick(i);
					}
					break;
				}
				t = next;
			}
		}

		/**
		 * The analytics event is logged even when the guard below blocks the step back.
		 */
		private void previousWeek(View v) {
			Analytics.logEvent(isMobileMode() ?
					AnalyticsEvent.MOBILE_DAILY_PICKER_WEEK_CHANGED : AnalyticsEvent.WIFI_DAILY_PICKER_WEEK_CHANGED);
			if (weekStart >= 608400000L) {
				setWeekStart(TimeSpan.addWeeks(weekStart, -1));
			}
			// Checked after the move, so the button hides as soon as the new week falls under the
			// threshold.
			if (weekStart < 608400000L) {
				setNavVisible(false);
			}
		}

		private void nextWeek(View v) {
			Analytics.logEvent(isMobileMode() ?
					AnalyticsEvent.MOBILE_DAILY_PICKER_WEEK_CHANGED : AnalyticsEvent.WIFI_DAILY_PICKER_WEEK_CHANGED);
			// Leaving a week under the threshold brings the previous button back; moving forward
			// has no limit.
			if (weekStart < 608400000L) {
				setNavVisible(true);
			}
			setWeekStart(TimeSpan.addWeeks(weekStart, 1));
		}

		private void setNavVisible(boolean visible) {
			View previousWeekButton = emptyView.findViewById(ViewIds.previous_week);
			// INVISIBLE keeps the button's layout space, and clickable is cleared too, so the
			// hidden button takes no taps.
			previousWeekButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			previousWeekButton.setClickable(visible);
		}

		private void setWeekStart(long weekStart) {
			// The same start is a no-op, so the labels, cells and popup are only refreshed on a
			// real change.
			if (this.weekStart != weekStart) {
				this.weekStart = weekStart;

				updateLabels();

				long t = weekStart;
				for (int i = 0; i < items.size(); i++) {
					DayCell item = (DayCell)items.get(i);
					item.setDayStart(t);
					refreshItem(item, true);
					t = TimeSpan.addDays(t, 1);
				}

				refreshPopup();
			}
		}

		private void updateLabels() {
			// The range runs from weekStart to six days later, both with abbreviated month and no
			// year.
			String start = DateUtils.formatDateTime(itemCallback.getContext(), weekStart,
					DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			String end = DateUtils.formatDateTime(itemCallback.getContext(),
					TimeSpan.addDays(weekStart, 6),
					DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			rangeText.setText(start + " - " + end);

			// The week number comes from the default Calendar, so the locale's week rules decide
			// it.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(weekStart);
			int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

			if (weekFormat != null) {
				weekNumberText.setText(String.format(weekFormat, weekOfYear));
			} else {
				weekNumberText.setText(fallbackLabel + " " + StringUtils.formatNumber(weekOfYear));
			}
		}

		@Override
		public void refresh() {
			setWeekStart(TimeSpan.startOfWeek(referenceTime));
		}
	}

	/**
	 * One day of the strip; its subscription and title follow dayStart.
	 */
	private static class DayCell extends WebSubscription {

		private final SimpleDateFormat dayFormat;
		private long dayStart;

		DayCell(TimelineHost itemCallback, int category, long dayStart) {
			super(itemCallback, category);
			Locale locale = Locale.getDefault();
			// Asks the locale for its best ordering of weekday name and day of month.
			String template = DateFormat.getBestDateTimePattern(locale, "EEEEd");
			dayFormat = new SimpleDateFormat(template, locale);
			this.dayStart = dayStart;
			updateRange();
		}

		private void updateRange() {
			updateLabel();
			// Passes the gap to the next day's start as the length, rather than a fixed 24 hours.
			subscribe(new TimeSpan(dayStart, TimeSpan.addDays(dayStart, 1) - dayStart));
		}

		private void updateLabel() {
			String label = (dayFormat != null) ?
					dayFormat.format(new Date(dayStart)) :
					DateUtils.formatDateTime(source.getContext(), dayStart,
							DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
			setTitle(label);
		}

		/**
		 * Re-subscribes only when the day actually changes.
		 */
		public void setDayStart(long dayStart) {
			if (this.dayStart != dayStart) {
				this.dayStart = dayStart;
				updateRange();
			}
		}
	}
}
