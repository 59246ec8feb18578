/*
 * Records three usage pings, each at most once per day: a timeline entry, a user interaction and a
 * daily active user, each stored as a wall-clock timestamp in the stats_pref preferences and sent
 * as an analytics event. After startTracking, every traffic report from WebUsageManager passes a
 * ten-minute throttle in TrafficRefreshListener. A main-thread handler then calls schedulePing,
 * which starts a background ActivityCheckTask unless today already has an entry or a task is
 * running. The task checks today's mobile and Wi-Fi timelines for app traffic; on success the
 * entry is recorded and the throttle deadline moves to the end of today.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsageStatsTracker {

	private static UsageStatsTracker instance;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private TrafficRefreshListener refreshListener;
	/**
	 * Runs on the main looper, so schedulePing and the task's post-execute callback both touch
	 * pingTask from the same thread.
	 */
	private final DelayedHandler refreshHandler = new DelayedHandler(Looper.getMainLooper()) {
		@Override
		protected void runTask() {
			schedulePing();
		}
	};
	private ActivityCheckTask pingTask;

	public UsageStatsTracker(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("stats_pref", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	/**
	 * Lazily built with the application context; synchronized so concurrent first calls create one
	 * instance.
	 */
	public synchronized static UsageStatsTracker getInstance() {
		if (instance == null) {
			instance = new UsageStatsTracker(BoostApplication.getAppContext());
		}

		return instance;
	}

	private void schedulePing() {

		// The pingTask check keeps a second check from starting while one runs; a day that already
		// has an entry needs no further checks.
		if (!hasTimelineEntryToday() && pingTask == null) {
			pingTask = new UsageStatsTracker.ActivityCheckTask();
			pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void onPingTaskFinished(boolean result) {
		// Cleared first so a later schedulePing can start a new check, whether or not this one
		// found traffic.
		pingTask = null;

		if (result) {
			recordTimelineEntry();

			if (refreshListener != null) {
				// Pushes the throttle deadline to the end of today: at 18:00 with today ending at
				// midnight, renewInterval is six hours, so usage reports post nothing until then;
				// the sum is in elapsedRealtime terms because the listener compares against that
				// clock.
				long renewInterval = TimeSpan.today().getEnd() - TimeSpan.now();
				refreshListener.setDeadline(SystemClock.elapsedRealtime() + renewInterval);
			}
		}
	}

	private void recordTimelineEntry() {
		if (!hasTimelineEntryToday()) {
			prefsEditor.putLong("te", TimeSpan.now());
			Analytics.sendEvent(AnalyticsEvent.PING_TIMELINE_ENTRY);
			// apply updates the in-memory preferences at once, so recordDailyActiveUser below
			// already sees today's entry; the second apply saves the dau stamp it may add.
			prefsEditor.apply();
			recordDailyActiveUser();
			prefsEditor.apply();
		}
	}

	private void recordDailyActiveUser() {
		// A missing stamp reads as 0, which is not today; the ping needs today's interaction or
		// timeline entry, and once sent it is skipped for the rest of the day.
		if (!TimeSpan.isToday(prefs.getLong("dau", 0)) && (hasUserInteractionToday() || hasTimelineEntryToday())) {
			prefsEditor.putLong("dau", TimeSpan.now());
			Analytics.sendEvent(AnalyticsEvent.PING_DAILY_ACTIVE_USER);
		}
	}

	public void onUserInteraction() {
		if (!hasUserInteractionToday()) {
			prefsEditor.putLong("ui", TimeSpan.now());
			Analytics.sendEvent(AnalyticsEvent.PING_USER_INTERACTION);
			// Same two-apply order as recordTimelineEntry, so the daily active user check sees
			// today's interaction.
			prefsEditor.apply();
			recordDailyActiveUser();
			prefsEditor.apply();
		}
	}

	public void startTracking() {
		// A new listener on each call; if today already has an entry its deadline starts at the
		// end of today, otherwise at 0, so the first report triggers a check.
		refreshListener = new TrafficRefreshListener();

		if (hasTimelineEntryToday()) {
			long renewInterval = TimeSpan.today().getEnd() - TimeSpan.now();
			refreshListener.setDeadline(SystemClock.elapsedRealtime() + renewInterval);
		}

		WebUsageManager.peekInstance().addListener(refreshListener);
	}

	public void stopTracking() {

		WebUsageManager.peekInstance().removeListener(refreshListener);
		refreshHandler.cancel();

		if (pingTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so onPingTaskFinished does not run for
			// this task.
			pingTask.cancel(true);
			pingTask = null;
		}
	}

	public boolean hasUserInteractionToday() {
		if (TimeSpan.isToday(prefs.getLong("ui", 0))) return true;
		return false;
	}

	public boolean hasTimelineEntryToday() {
		if (TimeSpan.isToday(prefs.getLong("te", 0))) return true;
		return false;
	}

	class TrafficRefreshListener implements WebUsageManager.UsageListener {

		/**
		 * Holds an elapsedRealtime value before which reports are ignored, not the time of the
		 * last refresh; volatile so a write from one thread is seen by others.
		 */
		private volatile long lastRefreshTime;

		@Override
		public void onUsage(WebUsage.TrafficKey key) {

			long now = SystemClock.elapsedRealtime();

			// Example: a report at 100000 ms with the field at 0 posts and sets it to 700000;
			// reports before then are dropped.
			if (lastRefreshTime < now) {
				lastRefreshTime = now + 10 * 60 * 1000; // 10 min
				refreshHandler.post();
			}

		}

		public void setDeadline(long deadline) {
			this.lastRefreshTime = deadline;
		}
	}

	private class ActivityCheckTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written on the background thread and read in onPostExecute on the main thread.
		 */
		volatile boolean result;

		protected Void computeResult(Void... params) {

			// Short-circuits: Wi-Fi traffic is loaded only when mobile shows no app traffic.
			result = hasTrafficOfType(DataMode.Mobile) || hasTrafficOfType(DataMode.Wifi);

			return null;
		}

		private boolean hasTrafficOfType(DataMode mode) {

			WebUsage.UsageFilter filter = WebUsage.UsageFilter.forCarriers(mode.getCarriers());
			// Loads today's summary limited to the carriers of this data mode.
			WebUsage.RecordTracker recordTracker = WebUsageManager.getInstance(context).loadSummary(TimeSpan.today(), filter, null);

			HashMap recordGroups = new HashMap<>();
			List records = new ArrayList<>();

			recordTracker.copyTo(recordGroups, records);

			for (TimelineBuilder.Segment segment : (List<TimelineBuilder.Segment>) TimelineBuilder.buildBlockingTimeline(recordGroups, records, mode).segments) {
				// Any single app segment is enough; segments of other kinds do not count.
				if (segment.isAppSegment()) return true;
			}

			return false;
		}

		protected void onComputed(Void ignore) {

			onPingTaskFinished(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return computeResult(params);
		}

		@Override
		protected void onPostExecute(Void ignore) {
			onComputed(ignore);
		}
	}
}
