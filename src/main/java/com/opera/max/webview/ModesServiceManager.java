/*
 * Process-wide manager that keeps a binding to the in-package ModesService only while something
 * uses it: count handles, stats handles or change listeners. Creating a handle or adding a
 * listener calls updateConnection, which binds. Closing or removing calls scheduleUnbind, which
 * re-evaluates after 5 s once all three are empty. On connect it registers the callback,
 * re-registers every handle and runs the listeners. Each handle keeps the latest value pushed over
 * binder and posts its callback only while visible. getValue consumes the hasValue flag.
 */
package com.opera.max.webview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.opera.max.util.LooperTask;
import ui.UiConstants;

import com.opera.max.global.sdk.modes.IModesService;

import stats.TrafficStats2;
import stats.UsageSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ModesServiceManager {
	/**
	 * Created on the first getInstance call and never cleared here.
	 */
	private static ModesServiceManager instance;
	private final Context appContext;
	private final com.opera.max.global.sdk.modes.IModesCallback callback;
	private final RefreshScheduler refreshScheduler;
	private final ListenerList listenerList = new ListenerList();
	private final List statsHandles;
	private final List countHandles;
	private IModesService modesService;
	private ServiceConnection serviceConnection;

	private ModesServiceManager(Context context) {
		// Only the application context is kept, so the singleton holds no reference to the
		// caller's own context.
		appContext = context.getApplicationContext();
		callback = new ModesCallback(this);
		statsHandles = new ArrayList();
		countHandles = new ArrayList();
		refreshScheduler = new RefreshScheduler();
	}

	/**
	 * If modesService is null, the call throws a NullPointerException, the catch absorbs it, and
	 * the method returns false. Callers ignore the result.
	 */
	private boolean registerStats(StatsHandleImpl statsHandle) {
		try {
			if (modesService.registerStatsListener(statsHandle.key, statsHandle.from, statsHandle.to, statsHandle.type, statsHandle)) {
				return true;
			}
		} catch (Throwable ignored) {}
		return false;
	}

	/**
	 * The handle is dropped locally even when the service is unbound or the call fails.
	 */
	private void unregisterCount(CountHandleImpl countHandle) {
		if (modesService != null) {
			try {
				modesService.unregisterCountListener(countHandle);
			} catch (Throwable ignored) {}
		}

		countHandles.remove(countHandle);
		scheduleUnbind();
	}

	private void unregisterStats(StatsHandleImpl statsHandle) {
		if (modesService != null) {
			try {
				modesService.unregisterStatsListener(statsHandle);
			} catch (Throwable ignored) {}
		}

		statsHandles.remove(statsHandle);
		scheduleUnbind();
	}

	// Once nothing uses the service any more, the connection is re-evaluated after a delay.
	private void scheduleUnbind() {
		// The delayed check arms only when all three collections are empty. cancel resets lastRun
		// to 0 first, which schedule requires before it will arm the timer.
		if (countHandles.isEmpty() && statsHandles.isEmpty() && !listenerList.hasItems()) {
			refreshScheduler.cancel();
			refreshScheduler.schedule(5000L);
		}
	}

	/**
	 * Runs immediately when a user is added, or after the timer fires. It re-checks emptiness, so
	 * a handle created during the 5 s delay keeps the binding.
	 */
	private void updateConnection() {
		refreshScheduler.cancel();

		if (statsHandles.isEmpty() && countHandles.isEmpty() && !listenerList.hasItems()) {
			unbindModesService();
		} else {
			bindModesService();
		}
	}

	/**
	 * Listener tasks are posted only while the service reports that it is not idle.
	 */
	final void refreshListeners() {
		if (!isServiceIdle()) {
			listenerList.runAll();
		}
	}

	private void bindModesService() {
		// A non-null serviceConnection means binding has been requested, so repeated calls do not
		// bind twice.
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName comp, IBinder binder) {
					modesService = IModesService.Stub.asInterface(binder);
					if (modesService == null) {
						unbindModesService();
					} else {
						try {
							modesService.registerCallback(callback);
						} catch (Throwable ignored) {}

						// Handles created before the connection existed are registered here.
						// Handles created while connected were registered directly by
						// createCountHandle or createStatsHandle.
						for (StatsHandleImpl statsHandle : (List<StatsHandleImpl>) statsHandles)
							registerStats(statsHandle);

						for (CountHandleImpl countHandle : (List<CountHandleImpl>) countHandles)
							registerCount(countHandle);

						refreshListeners();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Only the current connection may clear the field, so a callback on an older
					// connection object cannot wipe a newer one.
					if (serviceConnection == this) {
						modesService = null;
					}
				}
			};
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(appContext.getPackageName(), "com.opera.max.global.sdk.modes.ModesService"));
			// If binding fails, both fields are reset, so a later updateConnection tries again.
			if (!appContext.bindService(intent, serviceConnection, UiConstants.BIND_FLAGS)) {
				modesService = null;
				serviceConnection = null;
			}
		}
	}

	private void unbindModesService() {
		// The callback is unregistered while the interface is still held, before the reference is
		// dropped.
		if (modesService != null) {
			try {
				modesService.unregisterCallback(callback);
			} catch (Throwable ignored) {}
		}

		modesService = null;
		if (serviceConnection != null) {
			appContext.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	public static ModesServiceManager getInstance(Context context) {
		if (instance == null) {
			instance = new ModesServiceManager(context);
		}
		return instance;
	}

	private boolean registerCount(CountHandleImpl countHandle) {
		try {
			if (modesService.registerCountListener(countHandle.key, countHandle.from, countHandle.to, countHandle.type, countHandle)) {
				return true;
			}
		} catch (Throwable ignored) {}
		return false;
	}

	/**
	 * Removing a listener defers the unbind decision, while adding one binds at once.
	 */
	void removeListener(ChangeAction action) {
		listenerList.remove(action);
		scheduleUnbind();
	}

	void addListener(ChangeAction action) {
		listenerList.add(action);
		updateConnection();
	}

	/**
	 * The handle is registered now if the service is connected, and otherwise on connect.
	 */
	CountHandle createCountHandle(String key, long from, long to, int type, ResetAction resetAction) {
		CountHandleImpl countHandle = new CountHandleImpl(key, from, to, type, resetAction);
		countHandles.add(countHandle);
		if (modesService != null) {
			registerCount(countHandle);
		}
		updateConnection();
		return countHandle;
	}

	StatsHandle createStatsHandle(String key, long from, long to, int type, RefreshAction refreshAction) {
		StatsHandleImpl statsHandle = new StatsHandleImpl(key, from, to, type, refreshAction);
		statsHandles.add(statsHandle);
		if (modesService != null) {
			registerStats(statsHandle);
		}
		updateConnection();
		return statsHandle;
	}

	// Without a connected service, or when the service call fails, it is treated as idle.
	boolean isServiceIdle() {
		if (modesService != null) {
			try {
				return modesService.isIdle();
			} catch (RemoteException e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Wraps a ChangeAction as a LooperTask so that it can be posted and cancelled.
	 */
	private static class ChangeTask extends LooperTask {
		private final ChangeAction action;

		ChangeTask(ChangeAction action) {
			this.action = action;
		}

		@Override
		protected void execute() {
			action.change();
		}
	}

	interface ResetAction {
		void reset();
	}

	interface RefreshAction {
		void refresh();
	}

	interface ChangeAction {
		void change();
	}

	interface CountHandle {
		TrafficStats2 getValue();

		void close();

		void setVisible(boolean value);

		boolean hasValue();
	}

	interface StatsHandle {
		UsageSummary getValue();

		void close();

		boolean isVisible();

		void setVisible(boolean value);

		boolean hasValue();
	}

	private static class ListenerList {
		private final List items = new ArrayList();

		public synchronized void add(ChangeAction action) {
			items.add(new ChangeTask(action));
		}

		synchronized boolean hasItems() {
			return !items.isEmpty();
		}

		public synchronized void runAll() {
			for (ChangeTask task : (List<ChangeTask>) items)
				task.post();
		}

		/**
		 * Matches by identity, removes only the first match and cancels its pending post.
		 */
		public synchronized boolean remove(ChangeAction action) {
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				ChangeTask task = (ChangeTask) iterator.next();
				if (task.action == action) {
					task.cancel();
					iterator.remove();
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A single timer for updateConnection. lastRun is non-zero while a run is pending.
	 */
	private class RefreshScheduler {
		private final LooperTask timerTask;
		private long lastRun;

		public RefreshScheduler() {
			timerTask = new LooperTask() {
				@Override
				protected void execute() {
					// Clearing lastRun before the work lets the next schedule call arm the timer
					// again.
					lastRun = 0L;
					updateConnection();
				}
			};
		}

		public void cancel() {
			lastRun = 0L;
			timerTask.cancel();
		}

		public void scheduleNow() {
			schedule(0L);
		}

		// A pending run is only replaced when none is pending or the clock went backwards.
		public void schedule(long delay) {
			// Negative delays are clamped to 0. With lastRun = 1000 pending and now = 2000,
			// nothing is rescheduled and the earlier run stands.
			if (delay < 0L) delay = 0L;
			long now = SystemClock.elapsedRealtime();
			long last = lastRun;
			if (last == 0L || last > now) {
				lastRun = now;
				timerTask.schedule(delay);
			}
		}
	}

	/**
	 * Serves as both the binder listener and the caller's handle. The state is guarded by the
	 * instance lock because onValueChanged arrives on binder threads.
	 */
	private class CountHandleImpl extends com.opera.max.global.sdk.modes.ICountListener.Stub implements CountHandle {
		private final String key;
		private final long from;
		private final long to;
		private final int type;
		private final CountCallbackTask callbackTask;
		private boolean closed;
		private boolean visible;
		private TrafficStats2 value;
		private boolean hasValue;

		CountHandleImpl(String key, long from, long to, int type, ResetAction resetAction) {
			// getValue returns this initial object until the first non-null update arrives, while
			// hasValue stays false.
			this.value = new TrafficStats2(null);
			this.key = key;
			this.from = from;
			this.to = to;
			this.type = type;
			this.callbackTask = new CountCallbackTask(resetAction);
		}

		private synchronized void setValue(TrafficStats2 newValue) {
			// Null updates and updates arriving after close are dropped.
			if (newValue != null && !closed) {
				value = newValue;
				hasValue = true;
				// A hidden handle still stores the value and sets hasValue, but posts no callback.
				if (visible) {
					callbackTask.post();
				}
			}
		}

		@Override
		public synchronized TrafficStats2 getValue() {
			// Reading consumes the update and cancels a pending callback, since the caller already
			// holds the newest value.
			hasValue = false;
			callbackTask.cancel();
			return value;
		}

		@Override
		public void onValueChanged(TrafficStats2 newValue) {
			setValue(newValue);
		}

		@Override
		public void close() {
			synchronized (this) {
				// close is idempotent. The state is cleared under the lock, while unregistering,
				// which may schedule an unbind, happens outside it.
				if (closed) return;

				callbackTask.cancel();
				visible = false;
				hasValue = false;
				closed = true;
			}
			unregisterCount(this);
		}

		@Override
		public synchronized void setVisible(boolean value) {
			if (!closed) {
				visible = value;
				if (!value) {
					callbackTask.cancel();
				} else {
					// Becoming visible without a connection requests an immediate
					// updateConnection, which binds because this handle is still listed.
					if (serviceConnection == null) {
						refreshScheduler.scheduleNow();
					}
				}
			}
		}

		@Override
		public synchronized boolean hasValue() {
			return hasValue;
		}

		private class CountCallbackTask extends LooperTask {
			private final ResetAction action;

			CountCallbackTask(ResetAction action) {
				this.action = action;
			}

			@Override
			protected void execute() {
				action.reset();
			}
		}
	}

	/**
	 * Stats counterpart of CountHandleImpl, with the same locking, visibility and consume-on-read
	 * rules, carrying UsageSummary values.
	 */
	private class StatsHandleImpl extends com.opera.max.global.sdk.modes.IStatsListener.Stub implements StatsHandle {
		private final String key;
		private final long from;
		private final long to;
		private final int type;
		private final StatsCallbackTask callbackTask;
		private boolean closed;
		private boolean visible;
		private UsageSummary value;
		private boolean hasValue;

		StatsHandleImpl(String key, long from, long to, int type, RefreshAction refreshAction) {
			// The initial summary is all zeros and is returned until the first update.
			this.value = new UsageSummary(0L, 0L, 0L);
			this.key = key;
			this.from = from;
			this.to = to;
			this.type = type;
			this.callbackTask = new StatsCallbackTask(refreshAction);
		}

		private synchronized void setValue(UsageSummary newValue) {
			// Null updates and updates arriving after close are ignored.
			if (newValue != null && !closed) {
				value = newValue;
				hasValue = true;
				if (visible) {
					callbackTask.post();
				}
			}
		}

		@Override
		public synchronized UsageSummary getValue() {
			hasValue = false;
			callbackTask.cancel();
			return value;
		}

		@Override
		public void onValueChanged(UsageSummary newValue) {
			setValue(newValue);
		}

		@Override
		public void close() {
			synchronized (this) {
				// A second close returns early, so unregisterStats runs only once.
				if (closed) return;

				callbackTask.cancel();
				visible = false;
				hasValue = false;
				closed = true;
			}
			unregisterStats(this);
		}

		@Override
		public synchronized boolean isVisible() {
			return visible;
		}

		@Override
		public synchronized void setVisible(boolean value) {
			if (!closed) {
				visible = value;
				if (!value) {
					callbackTask.cancel();
				} else {
					// With no connection, becoming visible triggers an immediate updateConnection.
					if (serviceConnection == null) {
						refreshScheduler.scheduleNow();
					}
				}
			}
		}

		@Override
		public synchronized boolean hasValue() {
			return hasValue;
		}

		private class StatsCallbackTask extends LooperTask {
			private final RefreshAction action;

			StatsCallbackTask(RefreshAction action) {
				this.action = action;
			}

			@Override
			protected void execute() {
				action.refresh();
			}
		}
	}
}
