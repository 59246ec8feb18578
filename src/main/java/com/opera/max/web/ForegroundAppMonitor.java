/*
 * Tracks which apps are in the foreground and reports changes to registered listeners. A single
 * instance, built by getInstance, polls on a Timer while it has listeners and the screen is on.
 * Each tick copies the last reported set, calls collectActivePackages, and passes both sets to
 * notifyListeners, which posts them through each listener's CallbackDispatcher onto that
 * listener's Looper. Screen on/off broadcasts move pollState between started and paused, while
 * adding the first listener and removing the last one start and stop polling. Foreground detection
 * uses the usage access helper when it is supported, and otherwise the running process list plus
 * reflective reads of hidden process fields.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import analytics.Analytics;
import app.ui.BitUtils;
import com.opera.max.web.UrlUtils;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.Clock;
import com.opera.max.util.ProcessClassifier;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager.AppInfo;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webview.WebViewActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ForegroundAppMonitor {

	/**
	 * Default poll periods used when the OEM setting is absent; the fast one is also the Timer
	 * period, in milliseconds.
	 */
	private static final int OEM_DEFAULT_MIN_POLL_TIME_SLOW = 1000;
	private static final int OEM_DEFAULT_MIN_POLL_TIME_FAST = 200;

	/**
	 * Chosen once per instance: usage access when the helper reports support, otherwise the
	 * running process list.
	 */
	private static enum MonitorMode {
		USAGE_ACCESS,
		RUNNING_PROCESSES;

		public static MonitorMode detect() {
			return UsageAccessHelper.getInstance().isSupported() ? USAGE_ACCESS : RUNNING_PROCESSES;
		}

		public boolean isUsageAccess() {
			return this == USAGE_ACCESS;
		}

		public boolean isRunningProcesses() {
			return this == RUNNING_PROCESSES;
		}
	}

	private enum PollState {
		POLL_STOPPED, // no listeners registered
		POLL_STARTED, // listeners registered, timer running
		POLL_PAUSED // listeners registered, timer stopped while the screen is off
	}

	/**
	 * Lazily computed snapshot for one uid argument: the first isPidActive call queries with
	 * immediate set, and later calls on the same handle reuse that set without polling again.
	 */
	public class PidChecker {
		private Set cache;
		private final int uid;

		private PidChecker(int uid) {
			this.uid = uid;
		}

		public boolean isPidActive(int pid) {
			if (cache == null) {
				cache = collectActivePackages(uid, true);
			}
			return cache.contains(pid);
		}
	}

	/**
	 * Receives the previously reported set and the newly collected one, called on the Looper that
	 * was passed to addListener.
	 */
	public interface ChangeListener {
		void onChanged(Set previous, Set current);
	}

	/**
	 * Wraps one listener with a Handler on its Looper so results arrive on that thread; message
	 * what 0 carries a ResultMessage.
	 */
	static class CallbackDispatcher {
		private static class ResultMessage {
			final Set previous;
			final Set current;

			ResultMessage(Set previous, Set current) {
				this.previous = previous;
				this.current = current;
			}
		}

		private final ChangeListener callback;
		private final Handler handler;

		CallbackDispatcher(ChangeListener callback, Looper looper) {
			this.callback = callback;
			handler = new Handler(looper, new MessageCallback(callback));
		}

		/**
		 * Entry point for MessageCallback; it returns false for any message other than what 0, so
		 * the Handler then handles that message itself.
		 */
		public static boolean handleMessage(ChangeListener callback, Message message) {
			return dispatch(callback, message);
		}

		private static boolean dispatch(ChangeListener callback, Message message) {
			if (message.what == 0) {
				ResultMessage resultMessage = (ResultMessage)message.obj;
				callback.onChanged(resultMessage.previous, resultMessage.current);
				return true;
			}

			return false;
		}

		public void cancel() {
			handler.removeMessages(0);
		}

		/**
		 * Dropping any undelivered result first means a slow Looper sees only the latest pair, not
		 * a backlog.
		 */
		void send(Set previous, Set current) {
			cancel();
			handler.sendMessage(handler.obtainMessage(0, new ResultMessage(previous, current)));
		}
	}

	private static ForegroundAppMonitor instance;
	private final Context context;
	private final AppManager appDataSource;
	private final ActivityManager activityManager;
	private final List priorityListeners;
	private final List listeners;
	private final int slowPollInterval;
	private final int fastPollInterval;
	private final MonitorMode monitorMode;
	/**
	 * pendingPids is the last set reported as changed and is copied as previous on each tick;
	 * cachedPids is the last full query result, reused within slowPollInterval.
	 */
	private Set pendingPids;
	private Set cachedPids;
	/**
	 * Reflective handles to hidden RunningAppProcessInfo fields; null when the lookup failed or a
	 * read threw, which turns that check off in isProcessForeground.
	 */
	private Field processStateField;
	private PollState pollState;
	/**
	 * TimeSpan.now() at the last full query; it drives both the cache window and the timer's
	 * immediate decision.
	 */
	private long lastPollTime;
	private Timer timer;
	private Field flagsField;
	private boolean screenOn;

	private ForegroundAppMonitor(Context context) {
		pendingPids = new HashSet();
		cachedPids = new HashSet();
		priorityListeners = new ArrayList();
		listeners = new ArrayList();
		pollState = PollState.POLL_STOPPED;
		this.context = context.getApplicationContext();
		activityManager = (ActivityManager)context.getApplicationContext().getSystemService("activity");
		appDataSource = AppManager.getInstance(context);
		BoostManager.OemFlags settings = BoostManager.getInstance(context).getSettings();
		// Both intervals read the same setting key and differ only in their defaults, 200 and
		// 1000, which apply when the key is absent.
		fastPollInterval = settings.getIntOrDefault("oem_default_fg_polling_interval", OEM_DEFAULT_MIN_POLL_TIME_FAST);
		slowPollInterval = settings.getIntOrDefault("oem_default_fg_polling_interval", OEM_DEFAULT_MIN_POLL_TIME_SLOW);
		monitorMode = MonitorMode.detect();
		// Only set up in running-process mode; in usage-access mode both fields stay null, so
		// isProcessForeground checks importance alone.
		if (monitorMode.isRunningProcesses()) {
			// Hidden fields, read via reflection.
			try {
				flagsField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("flags");
				flagsField.setAccessible(true);
			} catch (Exception e) {
			}

			try {
				processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
				processStateField.setAccessible(true);
			} catch (Exception e) {
			}
		}

		// The receiver updates screenOn under the monitor lock before changing polling, so
		// collectActivePackages sees the new state on its next call.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
					synchronized (ForegroundAppMonitor.this)  {
						screenOn = true;
					}

					resumePolling();
				} else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
					synchronized (ForegroundAppMonitor.this) {
						screenOn = false;
					}

					pausePolling();
				}

			}
		};
		PowerManager powerManager = (PowerManager)context.getSystemService("power");
		// A missing PowerManager counts as screen off, so collectActivePackages returns empty sets
		// until a SCREEN_ON broadcast arrives.
		screenOn = powerManager != null && powerManager.isScreenOn();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		BitUtils.registerReceiver(context.getApplicationContext(), receiver, filter);
	}

	/**
	 * Replaces any running timer so that at most one poll task exists; startNow is true only when
	 * resuming after the screen turns on.
	 */
	private void schedulePolling(boolean startNow) {
		if (timer != null) {
			timer.cancel();
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Set previous = new HashSet();
				long lastActiveTime;
				synchronized (ForegroundAppMonitor.this) {
					previous.addAll(pendingPids);
					lastActiveTime = lastPollTime;
				}

				// A fresh query is forced once more than half the fast interval has passed since
				// the last one. With the 200 default, a gap over 100 forces it; otherwise the call
				// may return cachedPids.
				boolean immediate = TimeSpan.now() - lastActiveTime > (long)(fastPollInterval / 2);
				Set actives = collectActivePackages(3, immediate);
				notifyListeners(previous, actives);
			}
		}, (long)(startNow ? 0 : fastPollInterval), (long)fastPollInterval);
	}

	/**
	 * Seeds pendingPids so the first tick compares against the state at registration; with the
	 * screen off it goes straight to paused and leaves the SCREEN_ON receiver to start the timer.
	 */
	private void startPolling() {
		if (pollState != PollState.POLL_STARTED) {
			pendingPids = collectActivePackages(3, true);
			if (screenOn) {
				pollState = PollState.POLL_STARTED;
				schedulePolling(false);
			} else {
				pollState = PollState.POLL_PAUSED;
			}

		}
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	private void stopPolling() {
		if (pollState != PollState.POLL_STOPPED) {
			cancelTimer();
			pollState = PollState.POLL_STOPPED;
		}
	}

	/**
	 * Static one-shot query that needs no instance. It returns null when the screen is off, when
	 * usage access yields no packages, or when no process passes the checks. In process mode it
	 * returns the package list of the first process with importance 100 whose hidden flags value
	 * has the 4 bit set and whose hidden state equals 2. A lookup that throws passes its check,
	 * but a null flags or state value fails it.
	 */
	private static String[] getForegroundPackages(Context context) {
		PowerManager powerManager = (PowerManager)context.getApplicationContext().getSystemService("power");
		if (powerManager != null && powerManager.isScreenOn()) {
			if (MonitorMode.detect().isUsageAccess()) {
				Set set = UsageAccessHelper.getInstance().getForegroundPackages();
				return set.isEmpty() ? null : (String[])set.toArray(new String[0]);
			} else {
				List processes = null;

				try {
					ActivityManager manager = (ActivityManager)context.getSystemService("activity");
					if (manager != null) {
						processes = manager.getRunningAppProcesses();
					}
				} catch (Throwable e) {
					processes = null;
				}

				if (processes != null) {
					Iterator iterator = processes.iterator();

					while (iterator.hasNext()) {
						RunningAppProcessInfo proc = (RunningAppProcessInfo)iterator.next();
						if (proc.importance == 100) {
							Field field;
							boolean ok;

							try {
								field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("flags");
								field.setAccessible(true);
								Integer flags = (Integer)field.get(proc);
								ok = flags != null && (flags.intValue() & 4) == 4;
							} catch (Exception e) {
								ok = true;
							}

							boolean flagged = true;

							try {
								field = RunningAppProcessInfo.class.getDeclaredField("processState");
								field.setAccessible(true);
								Integer state = (Integer)field.get(proc);
								if (state == null || state.intValue() != 2) {
									flagged = false;
								}
							} catch (Exception e) {
							}

							if (ok && flagged) {
								return proc.pkgList;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Lazily creates the single instance under the class lock; the first caller's application
	 * context is kept for the instance's lifetime.
	 */
	public static synchronized ForegroundAppMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new ForegroundAppMonitor(context);
		}

		return instance;
	}

	/**
	 * Any exception from the system call becomes null, which callers treat as having no processes.
	 */
	private List getRunningProcesses() {
		try {
			return activityManager.getRunningAppProcesses();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns the top activity of the most recent task, or null when the list is empty, its first
	 * entry is null, or the call throws.
	 */
	private ComponentName getTopActivity() {
		try {
			List tasks = activityManager.getRunningTasks(1);
			return tasks != null && !tasks.isEmpty() && tasks.get(0) != null ? ((ActivityManager.RunningTaskInfo)tasks.get(0)).topActivity : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * An empty package name never matches; otherwise this is a linear scan of
	 * getForegroundPackages.
	 */
	public static boolean isAppInForeground(Context context, String appPackage) {
		if (UrlUtils.isEmpty(appPackage)) return false;
		String[] packages = getForegroundPackages(context);
		if (packages != null) {
			for (String pkg : packages) {
				if (appPackage.equals(pkg)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Foreground means importance 100 plus the two hidden-field checks. A null field value does
	 * not exclude the process, and a read that throws nulls the field, which turns that check off
	 * for all later calls.
	 */
	private boolean isProcessForeground(RunningAppProcessInfo proc) {

		if (proc.importance != 100) return false;

		if (flagsField != null) {
			try {
				Integer flags = (Integer)flagsField.get(proc);
				if (flags != null && !BitUtils.hasFlag(flags, 4)) {
					return false;
				}
			} catch (Exception e) {
				flagsField = null;
			}
		}

		if (processStateField != null) {
			try {
				Integer state = (Integer)processStateField.get(proc);
				if (state != null && state.intValue() != 2) {
					return false;
				}
			} catch (Exception e) {
				processStateField = null;
			}
		}

		return true;
	}

	/**
	 * Only our own package can match. Class names are compared against the two nested activity
	 * names minus their last character, so the prefix WebAppActivity also matches WebAppActivity3,
	 * and WebAppExtActivity matches WebAppExtActivity1.
	 */
	private boolean isWebAppActivity(ComponentName topActivity) {
		boolean result = false;
		if ((topActivity != null) && (UrlUtils.isSamePackage(topActivity.getPackageName(), context.getPackageName()))) {
			String className = topActivity.getClassName();
			String webAppName = WebViewActivity.WebAppActivity0.class.getName();
			String webAppExtName = WebViewActivity.WebAppExtActivity0.class.getName();
			if ((className != null) && ((className.startsWith(webAppName.substring(0, webAppName.length() - 1))) || (className.startsWith(webAppExtName.substring(0, webAppExtName.length() - 1))))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True if any foreground process is classified by its name as a web app kind; a null process
	 * name is treated as Other and so never counts.
	 */
	private boolean hasForegroundWebApp(List processes) {
		if (processes != null) {
			Iterator iterator = processes.iterator();

			while (iterator.hasNext()) {
				RunningAppProcessInfo process = (RunningAppProcessInfo)iterator.next();
				if (isProcessForeground(process) && (process.processName != null ? ProcessClassifier.classify(context, process.processName) : ProcessClassifier.Kind.Other).isWebApp()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Priority listeners and pendingPids change only when the sets differ, so current becomes the
	 * next tick's previous only on a change; regular listeners receive every tick, including
	 * unchanged pairs.
	 */
	private synchronized void notifyListeners(Set previous, Set current) {
		if (!previous.equals(current)) {
			pendingPids = current;
			Iterator priorityIterator = priorityListeners.iterator();

			while (priorityIterator.hasNext()) {
				CallbackDispatcher dispatcher = (CallbackDispatcher)priorityIterator.next();
				dispatcher.send(previous, current);
			}
		}

		Iterator iterator = listeners.iterator();

		while (iterator.hasNext()) {
			CallbackDispatcher dispatcher = (CallbackDispatcher)iterator.next();
			dispatcher.send(previous, current);
		}
	}

	/**
	 * Only a started poll pauses; a stopped poll stays stopped, so a screen-off cannot revive a
	 * monitor that has no listeners.
	 */
	private synchronized void pausePolling() {
		if (pollState != PollState.POLL_PAUSED && pollState != PollState.POLL_STOPPED) {
			cancelTimer();
			pollState = PollState.POLL_PAUSED;
		}
	}

	/**
	 * Matches by identity and removes only the first dispatcher for that callback, cancelling any
	 * result still queued for it.
	 */
	private static boolean removeFromList(List list, ChangeListener callback) {
		for (int i = 0; i < list.size(); ++i) {
			CallbackDispatcher dispatcher = (CallbackDispatcher)list.get(i);
			if (dispatcher.callback == callback) {
				dispatcher.cancel();
				list.remove(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only a paused poll resumes, and it polls at once so the first result after screen-on does
	 * not wait a full interval.
	 */
	private synchronized void resumePolling() {
		if (pollState != PollState.POLL_STARTED && pollState != PollState.POLL_STOPPED) {
			schedulePolling(true);
			pollState = PollState.POLL_STARTED;
		}
	}

	/**
	 * Each call adds a new dispatcher, even for a callback already present; polling starts only
	 * when this makes the total exactly one.
	 */
	public synchronized void addListener(ChangeListener callback, Looper looper, boolean isPriority) {
		CallbackDispatcher dispatcher = new CallbackDispatcher(callback, looper);
		if (isPriority) {
			priorityListeners.add(dispatcher);
		} else {
			listeners.add(dispatcher);
		}

		if (priorityListeners.size() + listeners.size() == 1) {
			startPolling();
		}

	}

	PidChecker newPollHandle(int uid) {
		return new PidChecker(uid);
	}

	Set getActivePackages(int uid) {
		return collectActivePackages(uid, false);
	}

	/**
	 * With the screen off it returns a new empty set and leaves the cache alone. When not
	 * immediate and still within slowPollInterval of the last full query, it returns the cached
	 * set object itself. Otherwise it queries, stores the result as cachedPids and stamps
	 * lastPollTime.
	 */
	synchronized Set collectActivePackages(int uid, boolean immediate) {
		Set active = new HashSet();
		if (!screenOn) {
			return active;
		} else if (!immediate && TimeSpan.now() < lastPollTime + slowPollInterval) {
			return cachedPids;
		} else {
			if (monitorMode.isUsageAccess()) {
				Set topPackages = UsageAccessHelper.getInstance().getForegroundPackages();
				Iterator iterator = topPackages.iterator();

				while (iterator.hasNext()) {
					String topPackage = (String)iterator.next();
					AppInfo appData;
					// Our own package stands for the web app uid when that uid is nonzero and a
					// web app is judged in front: by process classification when webviews run in a
					// separate process, else by the top activity class. Otherwise uid -4 is looked
					// up.
					if (UrlUtils.isSamePackage(context.getPackageName(), topPackage)) {
						boolean determineByWebState = SettingsFacade.getSettings().webviewsInSeparateProcess.getValue();
						int webWakeupUID = WebAppManager.getWebStateUid();
						if (webWakeupUID != 0 && (determineByWebState && hasForegroundWebApp(getRunningProcesses()) || !determineByWebState && isWebAppActivity(getTopActivity()))) {
							appData = appDataSource.findAppByUid(webWakeupUID, uid);
						} else {
							appData = appDataSource.getAppByUid(-4);
						}
					} else {
						appData = appDataSource.findAppByPackage(topPackage, uid);
					}

					// Packages with no known app are skipped. The set holds the apps' ids (getId).
					if (appData != null) {
						active.add(appData.getId());
					}
				}
			} else {
				List processes = getRunningProcesses();
				boolean topStillActive = false;
				if (processes != null) {
					Iterator iterator = processes.iterator();

					// Only the first foreground process is considered.
					while (iterator.hasNext()) {
						RunningAppProcessInfo procInfo = (RunningAppProcessInfo)iterator.next();
						if (!isProcessForeground(procInfo)) {
							continue;
						}

						AppInfo app = appDataSource.findAppByUid(procInfo.uid, uid);
						if (app != null) {
							active.add(app.getId());
							// topStillActive follows only the first foreground app and stays false
							// when that process has no known app.
							topStillActive = app.isActive();
						}
						break;
					}

					// The web app id is added next to the front app only when that app is active
					// and a web app is detected; the top-activity path here also needs Analytics
					// to be present and enabled.
					if (topStillActive) {
						boolean determineByWebState = SettingsFacade.getSettings().webviewsInSeparateProcess.getValue();
						int webWakeupUID = WebAppManager.getWebStateUid();
						if (webWakeupUID != 0) {
							if (determineByWebState && hasForegroundWebApp(processes) || !determineByWebState && Analytics.getInstance() != null && Analytics.getInstance().isEnabled() && isWebAppActivity(getTopActivity())) {
								AppInfo webApp = appDataSource.findAppByUid(webWakeupUID, uid);
								if (webApp != null) {
									active.add(webApp.getId());
								}
							}
						}
					}
				}
			}

			// Only full queries refresh the timestamp and the cache, so an empty screen-off result
			// never becomes cachedPids.
			lastPollTime = TimeSpan.now();
			cachedPids = active;
			return active;
		}
	}

	/**
	 * Not idle during a call or while the keyboard is shown; otherwise idle only when the screen
	 * is on and the keyguard service exists and does not restrict input.
	 */
	synchronized boolean isIdle() {
		TelephonyManager telephony = (TelephonyManager)context.getSystemService("phone");
		if (Clock.isInCall(telephony)) {
			return false;
		} else if (UiUtils.isKeyboardShown(context)) {
			return false;
		} else {
			KeyguardManager keyguard = (KeyguardManager)context.getSystemService("keyguard");
			return isScreenOn() && keyguard != null && !keyguard.inKeyguardRestrictedInputMode();
		}
	}

	synchronized boolean isScreenOn() {
		return screenOn;
	}

	/**
	 * Tries the priority list first, then the regular one, removing at most one dispatcher;
	 * polling stops once both lists are empty.
	 */
	public synchronized void removeListener(ChangeListener callback) {
		if (!priorityListeners.isEmpty() || !listeners.isEmpty()) {
			if (!removeFromList(priorityListeners, callback)) {
				removeFromList(listeners, callback);
			}

			if (priorityListeners.isEmpty() && listeners.isEmpty()) {
				stopPolling();
			}

		}
	}

}
