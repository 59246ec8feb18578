/*
 * Serves a modes SDK over a binder: onBind returns a stub in which every method first checks that
 * the ModesSDK feature is enabled and then forwards to a private method of this class. onCreate
 * has to run before any stub call. It fills the volatile manager fields and builds three ModeInfo
 * snapshots (mobile_savings, wifi_savings, wifi_covert). After that, the settings, Wi-Fi,
 * boost-timer, locale and VPN listeners replace those snapshots and broadcast each change to the
 * registered remote callbacks. Usage queries and long-lived sessions turn an optional package, a
 * time window and a carrier bitmask into usage trackers, and sessions are keyed by the caller's
 * binder. onDestroy reverses the registrations, while a static count switches the MODES_API source
 * on ModeController.
 */
package com.opera.max.global.sdk.modes;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.ui.StringUtils;
import data.ModeInfo;
import data.UsageDetails;
import data.UsageStats;
import features.FeatureConfig;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.opera.max.BoostUIService;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.NotificationReporter;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.OemVpnConnectActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.LooperTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.MessageHandler;
import com.opera.max.util.PriorityColors;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.IntResult;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.ModeController;
import com.opera.max.web.NetworkState;
import com.opera.max.web.PackageChangeMonitor;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.VpnMonitor;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebWhitelistManager;
import com.opera.max.web.WifiProtectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance backs one hosting service. Its state is shared between the binder stubs handed out
 * by onBind and the listener callbacks registered in onCreate.
 */
class ModesService2 implements ServiceDelegate {
	private final Context context;
	private String locale;

	/**
	 * These volatile fields are written in onCreate and read from stub calls and listener
	 * callbacks, so those callers see the assigned managers without extra locking.
	 */
	private volatile AppSettings settings;
	private volatile WebConnectionManager connectivity;
	/**
	 * stealthAvailable and covertDisabled are assigned only in onCreate, so they keep that startup
	 * value for the life of the instance.
	 */
	private volatile boolean stealthAvailable;
	private volatile boolean covertDisabled;
	private volatile VpnMonitor vpnStatus;
	private volatile WebUsageManager usageStore;
	private volatile AppManager ruleStore;
	private volatile WebWhitelistManager trafficControl;

	/**
	 * Shared by every instance of this class. acquireRef and releaseRef move it, and only the 0 to
	 * 1 and 1 to 0 transitions touch ModeController.
	 */
	private static int refCount = 0;

	/**
	 * Registers only after first run has been shown and only once. The listening flag stops the
	 * calls from onCreate and from the FIRST_RUN setting change from adding the same listener
	 * twice.
	 */
	private void registerVpnListener() {
		if (!listening && SettingsFacade.isFirstRunExperienceShown(context)) {
			VpnStateController.getInstance(context).addListener(vpnStateListener);
			listening = true;
		}
	}

	/**
	 * Cached VPN state that isVpnOn returns. It changes only through updateVpnState, which lets
	 * refreshVpnState broadcast on real changes only.
	 */
	private volatile boolean vpnOn;

	/**
	 * Keeps the savings snapshots and the VPN listener in step with AppSettings changes, and
	 * forwards quality changes to the remote callbacks.
	 */
	private AppSettings.SettingsListenerAdapter settingsListener = new AppSettings.SettingsListenerAdapter() {
		@Override
		public void onSettingChanged(AppSettings.SettingKey key, boolean value) {
			if (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE) {
				// The mode reports enabled as the inverse of the direct-mode setting, the same
				// rule onCreate uses when building the initial snapshot.
				mobileSavingsMode = withDirectMode(mobileSavingsMode, !value);
				notifyModeChanged("mobile_savings");
			} else if (key == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) {
				wifiSavingsMode = withDirectMode(wifiSavingsMode, !value);
				notifyModeChanged("wifi_savings");
			} else if (key == AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN) {
				// When first run becomes shown and autostart is off, autostart is turned on and
				// boost is started. The VPN listener can then be registered, and the state is
				// refreshed because registerVpnListener was a no-op before.
				if (value && !SettingsFacade.isAutoStartEnabled(context)) {
					SettingsFacade.enableAutoStart(context, true, true);
					BoostUIService.startBoostIfAllowed(context);
				}
				registerVpnListener();
				refreshVpnState();
			}
		}

		@Override
		public void onQualityChanged(AppSettings.QualityKey key, int level) {
			// A change is forwarded only when the key maps to a quality index and the stored level
			// falls in 0..4; toRemoteLevel returns -1 otherwise and the broadcast is skipped.
			if (key == AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE
					|| key == AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE
					|| key == AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE) {
				int sqLevel = toRemoteLevel(level);
				int index = qualityIndex(key);
				if (index != -1 && sqLevel != -1) {
					notifyQualityChanged(index, "mobile_savings", sqLevel);
				}
			} else if (key == AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI
					|| key == AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI
					|| key == AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI) {
				int sqLevel = toRemoteLevel(level);
				int index = qualityIndex(key);
				if (index != -1 && sqLevel != -1) {
					notifyQualityChanged(index, "wifi_savings", sqLevel);
				}
			}
		}
	};

	private volatile ModeInfo mobileSavingsMode;
	private volatile ModeInfo wifiSavingsMode;
	private volatile ModeInfo wifiCovertMode;

	/**
	 * Only Wi-Fi on/off changes matter here; mobile changes are ignored.
	 */
	private final WebConnectionManager.StateListener wifiListener = new WebConnectionManager.StateAdapter() {
		@Override
		public void onWifiChanged(boolean on) {
			// withCovertMode rebuilds the snapshot from the current timer and the new Wi-Fi flag,
			// and refreshes the stealth countdown snapshot as a side effect.
			wifiCovertMode = withCovertMode(wifiCovertMode, BoostTimerManager.getInstance().getTimer(), on);
			notifyModeChanged("wifi_covert");
		}

		@Override
		public void onMobileChanged(boolean on) {
		}
	};

	/**
	 * Registered only when covert mode is not disabled. It keeps the current enabled flag and
	 * refreshes only the timer-derived fields.
	 */
	private final BaseTimer.TimerListener boostListener =
			new BaseTimer.TimerListener() {
				@Override
				public void onTimerChanged(BaseTimer bt) {
					wifiCovertMode = withCovertMode(wifiCovertMode, BoostTimerManager.getInstance().getTimer(), wifiCovertMode.isEnabled());
					notifyModeChanged("wifi_covert");
				}
			};

	/**
	 * Titles are rebuilt only when the language code really changes, so repeated locale events
	 * with the same code produce no broadcasts.
	 */
	private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
		@Override
		public void onLocaleChanged() {
			String newLocale = LocaleUtils.getLanguageCode();
			if (!StringUtils.equals(locale, newLocale)) {
				locale = newLocale;
				mobileSavingsMode = mobileSavingsMode.withTitle(context.getString(ResourceIds.mode_mobile_savings));
				notifyModeChanged("mobile_savings");
				wifiSavingsMode = wifiSavingsMode.withTitle(context.getString(ResourceIds.mode_wifi_savings));
				notifyModeChanged("wifi_savings");
				wifiCovertMode = wifiCovertMode.withTitle(context.getString(ResourceIds.mode_wifi_covert));
				// The covert snapshot still gets its new title, but clients are not told, because
				// getModeByName hides wifi_covert while it is disabled.
				if (!covertDisabled) {
					notifyModeChanged("wifi_covert");
				}
			}
		}
	};

	/**
	 * Tracks whether vpnStateListener is currently added to VpnStateController, so register and
	 * unregister stay balanced.
	 */
	private boolean listening;

	private void unregisterVpnListener() {
		if (listening) {
			VpnStateController.getInstance(context).removeListener(vpnStateListener);
			listening = false;
		}
	}

	private final VpnStateController.StateListener vpnStateListener = new VpnStateController.StateListener() {
		@Override
		public void onStateChanged() {
			refreshVpnState();
		}
	};

	/**
	 * Posted by onModesEnabled. execute opens the connect activity unless every start condition
	 * holds, in which case it starts boost and then the VPN directly.
	 */
	private final LooperTask connectAction = new LooperTask() {
		@Override
		protected void execute() {
			Context ctx = context;
			// The activity opens only when both the facade and AppSettings say first run was not
			// shown. If only AppSettings says shown, the else branch runs, but the facade check on
			// the start condition fails and the activity opens there instead.
			if (!SettingsFacade.isFirstRunExperienceShown(ctx) && !isFirstRunShown()) {
				OemVpnConnectActivity.start(ctx);
			} else {
				SettingsFacade.setDisconnectedByUser(ctx, false);
				// The VPN is started directly only when the connect is not blocked, computeFlags
				// returns exactly 0 or 8, and first run is shown; any other flag value goes to the
				// activity.
				int flags = VpnStateController.getInstance(ctx).computeFlags();
				if (!VpnStateManagerUtils.isConnectBlocked(ctx)
						&& (flags == 0 || flags == 8)
						&& SettingsFacade.isFirstRunExperienceShown(ctx)) {
					BoostUIService.startBoostIfAllowed(ctx);
					VpnStateManager.startVpn();
				} else {
					OemVpnConnectActivity.start(ctx);
				}
			}
		}
	};

	/**
	 * Null callbacks are ignored, so a client that passes null gets no error and no events.
	 */
	private void registerCallback(ModesCallback callback) {
		if (callback != null) {
			callbacks.register(callback);
		}
	}

	/**
	 * Takes a snapshot of the timer's remaining time at this moment. A disabled timer removes the
	 * entry, so getStealthRemaining then reports 0 for the key.
	 */
	private void updateStealthTimer(TimerKey key, BaseTimer timer) {
		synchronized (stealthTimers) {
			if (timer.isEnabled()) {
				stealthTimers.put(key, new StealthTimer(timer.getRemainingMs()));
			} else {
				stealthTimers.remove(key);
			}
		}
	}

	// Counts down from the remaining time captured when it was created.
	private static class StealthTimer {
		/**
		 * For example, created with 60000 ms when the elapsed clock reads 1000: at 31000
		 * remainingMs gives 30000, and at 70000 it gives max(0, -9000) = 0, so it never goes
		 * negative.
		 */
		private final long startedAt;
		private final long durationMs;

		public StealthTimer(long durationMs) {
			this.durationMs = durationMs;
			this.startedAt = elapsedNow();
		}

		/**
		 * elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not skew
		 * the countdown.
		 */
		private static long elapsedNow() {
			return SystemClock.elapsedRealtime();
		}

		public long remainingMs() {
			long elapsedMs = elapsedNow() - this.startedAt;
			return Math.max(0, durationMs - elapsedMs);
		}
	}

	/**
	 * Guarded by its own monitor, because the boost and Wi-Fi listeners, onCreate and stub calls
	 * can all reach it.
	 */
	private final Map<TimerKey, StealthTimer> stealthTimers = new HashMap<>(2);

	/**
	 * Turns covert-mode requests into messages so the work runs in the handler rather than in the
	 * calling thread. what 0 turns privacy off for any network. what 1 moves a timer whose level
	 * is off to Optimal, then turns Wi-Fi privacy on. what 2 turns Wi-Fi privacy on and starts
	 * boost. what 3 sets the notification flag from arg1.
	 */
	private class StealthNotifier extends MessageHandler {
		@Override
		protected boolean handleMessage(int what, int arg1, int arg2, Object obj) {
			switch (what) {
				case 0:
					connectivity.setPrivacy(WebConnectionManager.NetworkType.Any, false);
					return true;
				case 1:
					BaseTimer timer = BoostTimerManager.getInstance().getTimer();
					if (timer.isLevelOff()) {
						timer.applyMode(BaseTimer.RefillMode.Optimal);
					}
					connectivity.setPrivacy(WebConnectionManager.NetworkType.Wifi, true);
					return true;
				case 2:
					connectivity.setPrivacy(WebConnectionManager.NetworkType.Wifi, true);
					connectivity.startBoost();
					return true;
				case 3:
					NotificationReporter.getInstance().setPrivacyEnabled(arg1 != 0);
					return true;
				default:
					return true;
			}
		}

		public void postNotificationFlag(boolean on) {
			sendMessage(3, on ? 1 : 0, 0, null);
		}

		public void postReset() {
			sendMessage(2, 0, 0, null);
		}

		/**
		 * The enabled flag doubles as the message code: true posts 1 (enable with timer check) and
		 * false posts 0 (disable).
		 */
		public void postState(boolean on) {
			sendMessage(on ? 1 : 0, 0, 0, null);
		}
	}

	/**
	 * Usage notifier bound to one app session by the caller's binder. Each fire sends the current
	 * data to that client again, and the session is dropped when deliver reports false.
	 */
	private class AppSessionWatcher extends WebUsage.Notifier {
		private final IBinder binder;

		public AppSessionWatcher(IBinder binder) {
			super(MainThread.getInstance().getHandler());
			this.binder = binder;
		}

		@Override
		public void fire(WebUsage.TrackerBase tracker) {
			// The session is looked up again under the lock, so a fire that arrives after release
			// finds nothing and does nothing.
			synchronized (appSessions) {
				Sessions.AppSession pair = appSessions.get(binder);
				if (pair != null && !pair.deliver()) {
					releaseAppSession(binder);
				}
			}
		}
	}

	/**
	 * Queue handed to the interval request of a Wi-Fi session. When a timed task expires, the
	 * session's data is sent again, and the session is released if that delivery fails.
	 */
	private class WifiSessionWatcher extends HandlerQueue {
		private final IBinder binder;

		public WifiSessionWatcher(IBinder token) {
			super(MainThread.getInstance().getHandler());
			this.binder = token;
		}

		@Override
		public void onExpired(TimedTask task) {
			synchronized (wifiSessions) {
				Sessions.WifiSession session = wifiSessions.get(binder);
				if (session != null && !session.deliver()) {
					releaseWifiSession(binder);
				}
			}
		}
	}

	/**
	 * Notifier for the two usage trackers of a Wi-Fi session. It shares the redeliver-or-release
	 * logic with WifiSessionWatcher, keyed by the same binder.
	 */
	private class WifiCallbackWatcher extends WebUsage.Notifier {
		private final IBinder binder;

		public WifiCallbackWatcher(IBinder binder) {
			super(MainThread.getInstance().getHandler());
			this.binder = binder;
		}

		@Override
		public void fire(WebUsage.TrackerBase tracker) {
			synchronized (wifiSessions) {
				Sessions.WifiSession session = wifiSessions.get(binder);
				if (session != null && !session.deliver()) {
					releaseWifiSession(binder);
				}
			}
		}
	}

	private final StealthNotifier stealthNotifier = new StealthNotifier();

	/**
	 * Handles a single message code: what 0 passes the mobile-savings flag in arg1 to
	 * NotificationReporter. Any other code is accepted and ignored.
	 */
	private static class SavingsNotifier extends MessageHandler {
		@Override
		protected boolean handleMessage(int what, int arg1, int arg2, Object obj) {
			switch (what) {
				case 0:
					NotificationReporter.getInstance().setMobileSavingsEnabled(arg1 != 0);
					return true;
				default:
					return true;
			}
		}

		public void postFlag(boolean on) {
			sendMessage(0, on ? 1 : 0, 0, null);
		}
	}

	private final SavingsNotifier savingsNotifier = new SavingsNotifier();
	/**
	 * RemoteCallbackList drops callbacks whose process dies. Broadcasts must stay between
	 * beginBroadcast and finishBroadcast.
	 */
	private final RemoteCallbackList callbacks = new RemoteCallbackList();
	/**
	 * Keyed by the callback's binder, so each client callback owns at most one app session and one
	 * Wi-Fi session. Starting again replaces the earlier one.
	 */
	private final Map<IBinder, Sessions.AppSession> appSessions = new HashMap<>();
	private final Map<IBinder, Sessions.WifiSession> wifiSessions = new HashMap<>();
	/**
	 * When a package with a name is added, the feature configuration is refreshed, because it may
	 * depend on which apps are installed.
	 */
	private PackageChangeMonitor.PackageListener packageListener =
		new PackageChangeMonitor.PackageListener() {
			@Override
			public void onPackageEvent(String action, String packageName, boolean replacing) {
				if (packageName != null && "android.intent.action.PACKAGE_ADDED".equals(action)) {
					FeatureConfig.refresh(context.getApplicationContext());
				}
			}
		};

	private void unregisterCallback(ModesCallback callback) {
		if (callback != null) {
			callbacks.unregister(callback);
		}
	}

	/**
	 * Savings modes carry no timer, so the remaining fields stay fixed (not timed, optimized,
	 * limit -1, level 3), the same as the snapshots built in onCreate.
	 */
	private ModeInfo withDirectMode(ModeInfo orig, boolean direct) {
		return orig.withState(direct, false, true, -1, 3);
	}

	private ModeInfo withCovertMode(ModeInfo orig, BaseTimer timer, boolean on) {
		// While covert mode is disabled, the wifi_covert snapshot is returned unchanged and its
		// stealth timer entry is left as is.
		if ("wifi_covert".equals(orig.getId()) && covertDisabled) {
			return orig;
		}
		// With the timer off this yields not timed, optimized, limit -1 and level 3. With a HIGH
		// timer it yields timed, the timer's optimal flag, its limit and level 3.
		ModeInfo modified = orig.withState(on, timer.isEnabled(), isWifiOptimized(timer), getStealthLimit(timer), stealthLevel(timer));
		if ("wifi_covert".equals(modified.getId())) {
			updateStealthTimer(TimerKey.StealthMode, timer);
		}
		return modified;
	}

	/**
	 * A stopped timer counts as optimized, so the snapshot shows no pending optimization.
	 */
	private static boolean isWifiOptimized(BaseTimer timer) {
		return timer.isEnabled() ? timer.isOptimal() : true;
	}

	/**
	 * -1 marks that there is no limit while the timer is off.
	 */
	private static long getStealthLimit(BaseTimer timer) {
		return timer.isEnabled() ? timer.getLimit() : -1;
	}

	/**
	 * LOW, MEDIUM and HIGH map to 1, 2 and 3, and any other level, such as OFF, maps to 0. A
	 * stopped timer reports 3. toBoostLevel maps 1..3 back.
	 */
	private static int stealthLevel(BaseTimer timer) {
		if (!timer.isEnabled()) {
			return 3;
		}
		switch (timer.getLevel()) {
			case LOW:
				return 1;
			case MEDIUM:
				return 2;
			case HIGH:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Returns true only when the trackers opened and the first delivery to the client succeeded. A
	 * null callback or binder, an unknown package, an empty carrier mask or span <= 0 all return
	 * false.
	 */
	private boolean startWifiSession(String pkg,
									 long from, long span, int type,
									 WifiSessionCallback callback) {
		if (callback == null) {
			return false;
		}
		IBinder binder = callback.asBinder();
		if (binder == null) {
			return false;
		}
		synchronized (wifiSessions) {
			// Closes any earlier session of the same callback first, so reopening does not leave
			// its trackers running.
			releaseWifiSessionFor(callback);
			Sessions.WifiTrackers session = openWifiSession(connectivity, usageStore, ruleStore, pkg,
					from, span, type,
					new WifiSessionWatcher(binder), new WifiCallbackWatcher(binder));
			if (session != null) {
				session.setActive(true);
				Sessions.WifiSession pair = new Sessions.WifiSession(session, callback);
				// The session is stored before the first delivery so that, on failure,
				// releaseWifiSession can find it by binder and close its trackers.
				wifiSessions.put(binder, pair);
				if (!pair.deliver()) {
					releaseWifiSession(binder);
					return false;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Follows the same steps and results as startWifiSession, but with a single summary tracker
	 * and AppSessionWatcher.
	 */
	private boolean startAppSession(String pkg,
									long from, long span, int type,
									AppSessionCallback callback) {
		if (callback == null) {
			return false;
		}
		IBinder binder = callback.asBinder();
		if (binder == null) {
			return false;
		}
		synchronized (appSessions) {
			releaseAppSessionFor(callback);
			WebUsage.SummaryTracker tracker = openAppSession(usageStore, ruleStore, pkg,
					from, span, type,
					new AppSessionWatcher(binder));
			if (tracker != null) {
				tracker.setActive(true);
				Sessions.AppSession pair = new Sessions.AppSession(tracker, callback);
				appSessions.put(binder, pair);
				if (!pair.deliver()) {
					releaseAppSession(binder);
					return false;
				}
				return true;
			}
			return false;
		}
	}

	private void releaseAppSessionFor(AppSessionCallback callback) {
		if (callback != null) {
			releaseAppSession(callback.asBinder());
		}
	}

	private void releaseWifiSessionFor(WifiSessionCallback callback) {
		if (callback != null) {
			releaseWifiSession(callback.asBinder());
		}
	}

	/**
	 * Closes every session while holding the map lock, then empties the map. Called from onDestroy
	 * after the callbacks are killed.
	 */
	private void releaseAllAppSessions() {
		synchronized (appSessions) {
			for (Sessions.AppSession pair : appSessions.values()) {
				pair.close();
			}
			appSessions.clear();
		}
	}

	private void releaseAllWifiSessions() {
		synchronized (wifiSessions) {
			for (Sessions.WifiSession pair : wifiSessions.values()) {
				pair.close();
			}
			wifiSessions.clear();
		}
	}

	/**
	 * Resolves the package to a uid, with -3 when pkg is null. It returns null for an unknown
	 * package, an empty carrier set or span <= 0. Otherwise it loads usage for the clamped window;
	 * a null notifier gives a one-shot tracker without updates.
	 */
	private static WebUsage.SummaryTracker openAppSession(WebUsageManager cache,
														  AppManager pkgManager,
														  String pkg,
														  long from, long span, int type,
														  WebUsage.Notifier notifier) {
		Set carriers = carriersFor(type);
		int uid = -3;
		if (pkg != null) {
			AppManager.AppInfo info = pkgManager.findAppByPackage(pkg, 0);
			if (info == null) {
				return null;
			}
			uid = info.getUid();
		}
		if (carriers.isEmpty() || span <= 0) {
			return null;
		}
		// A negative start is moved to 0 and the span is not lengthened to make up for it.
		if (from < 0) {
			from = 0;
		}

		// This clamp keeps from + span from overflowing. For example, from = 1000 with span =
		// Long.MAX_VALUE becomes span = Long.MAX_VALUE - 1000, so the window ends exactly at
		// Long.MAX_VALUE.
		long maxDuration = Long.MAX_VALUE - from;
		if (span > maxDuration) {
			span = maxDuration;
		}
		TimeSpan timeSpan = new TimeSpan(from, span);
		WebUsage.UsageFilter ufilter = WebUsage.UsageFilter.forUid(uid,
				(NetworkState.CarrierType[]) carriers.toArray(new NetworkState.CarrierType[carriers.size()]));
		return cache.loadUsage(timeSpan, ufilter, notifier);
	}

	/**
	 * Builds three trackers over one window: an interval result from the connection manager, plus
	 * usage in the ON and OFF toggle states. The input checks and clamping are the same as in
	 * openAppSession.
	 */
	private static Sessions.WifiTrackers openWifiSession(WebConnectionManager conn,
												  WebUsageManager cache,
												  AppManager pkgManager,
												  String pkg,
												  long from, long span, int type,
												  HandlerQueue queue,
												  WebUsage.Notifier notifier) {
		int uid = -3;
		if (pkg != null) {
			AppManager.AppInfo info = pkgManager.findAppByPackage(pkg, 0);
			if (info == null) {
				return null;
			}
			uid = info.getUid();
		}
		Set carriers = carriersFor(type);
		if (carriers.isEmpty() || span <= 0) {
			return null;
		}
		if (from < 0) {
			from = 0;
		}

		long maxDuration = Long.MAX_VALUE - from;
		if (span > maxDuration) {
			span = maxDuration;
		}
		TimeSpan timeSpan = new TimeSpan(from, span);

		NetworkState.CarrierType[] carrierArray = (NetworkState.CarrierType[]) carriers.toArray(new NetworkState.CarrierType[carriers.size()]);
		// The uid and carriers come from the request, and the list holding 0 is passed as the
		// exclusion argument of createExcluding.
		TrafficFilter filter = TrafficFilter.createExcluding(uid, carrierArray, Arrays.asList(0));
		IntResult result = conn.requestInt(timeSpan, filter, queue);
		if (result == null) {
			return null;
		}
		WebUsage.SummaryTracker allUsage = cache.loadUsage(timeSpan,
				WebUsage.UsageFilter.forUidAndState(uid, WebUsage.ToggleState.ON, carrierArray), notifier);
		if (allUsage == null) {
			// Each failure path cancels the trackers already created, so a partial session does
			// not keep running.
			result.cancel();
			return null;
		}
		WebUsage.SummaryTracker freeUsage = cache.loadUsage(timeSpan,
				WebUsage.UsageFilter.forUidAndState(uid, WebUsage.ToggleState.OFF, carrierArray), notifier);
		if (freeUsage == null) {
			result.cancel();
			allUsage.cancel();
			return null;
		}
		return new Sessions.WifiTrackers(result, allUsage, freeUsage);
	}

	/**
	 * A null binder or one without a session is a no-op. The session is closed before removal, and
	 * the lock is the same one the watchers take.
	 */
	private void releaseWifiSession(IBinder binder) {
		if (binder != null) {
			synchronized (wifiSessions) {
				Sessions.WifiSession session = wifiSessions.get(binder);
				if (session != null) {
					session.close();
					wifiSessions.remove(binder);
				}
			}
		}
	}

	private void releaseAppSession(IBinder binder) {
		if (binder != null) {
			synchronized (appSessions) {
				Sessions.AppSession session = appSessions.get(binder);
				if (session != null) {
					session.close();
					appSessions.remove(binder);
				}
			}
		}
	}

	/**
	 * settingsListener reacts to FIRST_RUN_EXPERIENCE_SHOWN by enabling autostart and registering
	 * the VPN listener.
	 */
	private void markFirstRunShown() {
		settings.setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
	}

	/**
	 * Resets rule set 0, the only set this class writes. onDestroy also calls it, so rules a
	 * client applied do not outlive the service.
	 */
	private void clearRules() {
		trafficControl.resetRule(0);
	}

	/**
	 * A null or empty array gives an empty set, which replaces rule set 0 with nothing. Duplicate
	 * ids collapse into one entry.
	 */
	private void applyRuleIds(int[] rules) {
		Set blacklistedIds = new HashSet();
		if (rules != null && rules.length > 0) {
			for (int id : rules) {
				blacklistedIds.add(id);
			}
		}
		trafficControl.setRuleSets(0, blacklistedIds, null);
	}

	/**
	 * Bit 1 selects cellular, bit 2 Wi-Fi and bit 4 other; mask 3 gives cellular and Wi-Fi. A mask
	 * of 0 or 8 gives an empty set, which makes the session openers return null.
	 */
	private static Set carriersFor(int mask) {
		Set set = new HashSet(3);
		if ((mask & 1) != 0) {
			set.add(NetworkState.CarrierType.CARRIER_CELLULAR);
		}
		if ((mask & 2) != 0) {
			set.add(NetworkState.CarrierType.CARRIER_WIFI);
		}
		if ((mask & 4) != 0) {
			set.add(NetworkState.CarrierType.CARRIER_OTHER);
		}
		return set;
	}

	/**
	 * One-shot query with no notifier. Any failure to open the tracker comes back as a zero
	 * UsageStats instead of null.
	 */
	private UsageStats getUsage(String packageName,
								long from, long span, int type) {
		WebUsage.SummaryTracker tracker = openAppSession(usageStore, ruleStore, packageName,
				from, span, type, null);
		if (tracker == null) {
			return new UsageStats(0, 0, 0);
		}
		WebUsage.TrafficCounter usage = tracker.takeCounter();
		return new UsageStats(usage.getSent(), usage.getPending(), usage.getNetReceived());
	}

	/**
	 * Unknown names give null, and wifi_covert also gives null while covert mode is disabled,
	 * matching the list from getModeNames.
	 */
	private ModeInfo getModeByName(String name) {
		if (StringUtils.equals(name, "mobile_savings")) {
			return mobileSavingsMode;
		}
		if (StringUtils.equals(name, "wifi_savings")) {
			return wifiSavingsMode;
		}
		if (StringUtils.equals(name, "wifi_covert") && !covertDisabled) {
			return wifiCovertMode;
		}
		return null;
	}

	/**
	 * Image, video and audio map to indices 0, 1 and 2, the reverse of qualityFor. -1 makes the
	 * listener skip the broadcast.
	 */
	private static int qualityIndex(AppSettings.QualityKey key) {
		switch (key) {
			case AUDIO_QUALITY_ON_MOBILE:
			case AUDIO_QUALITY_ON_WIFI:
				return 2;
			case VIDEO_QUALITY_ON_MOBILE:
			case VIDEO_QUALITY_ON_WIFI:
				return 1;
			case IMAGE_QUALITY_ON_MOBILE:
			case IMAGE_QUALITY_ON_WIFI:
				return 0;
			default:
				return -1;
		}
	}

	/**
	 * Opens the Wi-Fi trackers without watchers only to read details once. On failure it returns
	 * UsageDetails built from null rather than null.
	 */
	private UsageDetails getUsageDetails(String packageName,
										 long from, long span, int type) {
		Sessions.WifiTrackers session = openWifiSession(connectivity, usageStore, ruleStore, packageName,
				from, span, type, null, null);
		if (session == null) {
			return new UsageDetails(null);
		}
		return Sessions.toDetails(session);
	}

	/**
	 * Returns -1 for an unknown mode name, an index outside 0..2, or a stored level outside 0..4.
	 */
	private int getQualityLevel(int index, String name) {
		AppSettings.QualityKey key = qualityFor(index, name);
		return key != null ? toRemoteLevel(settings.getQuality(key)) : -1;
	}

	/**
	 * Only the two savings modes have quality keys; wifi_covert and any other name give null.
	 */
	private static AppSettings.QualityKey qualityFor(int index, String name) {
		if (StringUtils.equals(name, "mobile_savings")) {
			if (index == 0) {
				return AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE;
			} else if (index == 1) {
				return AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE;
			} else if (index == 2) {
				return AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE;
			}
		} else if (StringUtils.equals(name, "wifi_savings")) {
			if (index == 0) {
				return AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI;
			} else if (index == 1) {
				return AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI;
			} else if (index == 2) {
				return AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI;
			}
		}
		return null;
	}

	/**
	 * Passes 0..4 through unchanged and turns every other value into -1, which callers test before
	 * using the level.
	 */
	private static int toRemoteLevel(int setLevel) {
		switch (setLevel) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return -1;
		}
	}

	private static BaseTimer.TimerLevel toBoostLevel(int level) {
		switch (level) {
			case 1:
				return BaseTimer.TimerLevel.LOW;
			case 2:
				return BaseTimer.TimerLevel.MEDIUM;
			case 3:
				return BaseTimer.TimerLevel.HIGH;
			default:
				return BaseTimer.TimerLevel.OFF;
		}
	}

	/**
	 * Covert mode that is disabled gives -1. Covert mode with stealth available takes its value
	 * from PriorityColors using the level from toBoostLevel, returned as is. Other cases look up a
	 * fixed mode color through the resources, and an unknown name gives -1.
	 */
	static long getModeColor(Context context, String name, int level, boolean disabled, boolean available) {
		if ("wifi_covert".equals(name) && disabled) {
			return -1;
		}
		int colorResId;
		if ("wifi_covert".equals(name) && available) {
			colorResId = PriorityColors.colorForPriority(toBoostLevel(level), false);
		} else {
			if ("mobile_savings".equals(name)) {
				colorResId = ColorRes.mode_mobile_savings;
			} else if ("wifi_savings".equals(name)) {
				colorResId = ColorRes.mode_wifi_savings;
			} else if ("wifi_covert".equals(name)) {
				colorResId = ColorRes.mode_wifi_covert;
			} else {
				colorResId = -1;
			}

			if (colorResId != -1) {
				colorResId = context.getResources().getColor(colorResId);
			} else {
				colorResId = -1;
			}
		}
		return colorResId;
	}

	/**
	 * Uses this instance's covertDisabled and stealthAvailable flags, both fixed at onCreate.
	 */
	private long getStateColor(String name, int level) {
		return getModeColor(context, name, level, covertDisabled, stealthAvailable);
	}

	/**
	 * Gives -1 and drops the entry when the key is not StealthMode or stealth was unavailable at
	 * startup. Gives 0 when no snapshot exists. Otherwise it gives the countdown, which is at
	 * least 0.
	 */
	private long getStealthRemaining(TimerKey key) {
		synchronized (stealthTimers) {
			if (key != TimerKey.StealthMode || !stealthAvailable) {
				stealthTimers.remove(key);
				return -1;
			}
			StealthTimer timer = stealthTimers.get(key);
			return timer != null ? timer.remainingMs() : 0;
		}
	}

	/**
	 * Gives -1 for any name but wifi_covert or while covert is disabled, and 0 when the snapshot
	 * is not timed. getModeByName is non-null here because covert is not disabled on that branch.
	 */
	private long getCovertRemaining(String name) {
		if ("wifi_covert".equals(name)) {
			if (covertDisabled) {
				return -1;
			} else {
				ModeInfo mode = getModeByName(name);
				if (mode.isTimed()) {
					return getStealthRemaining(TimerKey.StealthMode);
				} else {
					return 0;
				}
			}
		} else {
			return -1;
		}
	}

	/**
	 * The first live instance enables the MODES_API source, and later ones only raise the count.
	 */
	private static void acquireRef() {
		refCount = refCount + 1;
		if (refCount == 1) {
			ModeController.getInstance().setSource(ModeController.ModeSource.MODES_API, true);
		}
	}

	/**
	 * The count is not moved below zero. Only the last release disables the source.
	 */
	private static void releaseRef() {
		if (refCount > 0) {
			refCount = refCount - 1;
			if (refCount == 0) {
				ModeController.getInstance().setSource(ModeController.ModeSource.MODES_API, false);
			}
		}
	}

	/**
	 * Reads the AppSettings flag, which connectAction checks separately from the SettingsFacade
	 * flag.
	 */
	private boolean isFirstRunShown() {
		return settings.getSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);
	}

	private boolean isVpnOn() {
		return vpnOn;
	}

	/**
	 * VPN counts as on when first run was shown and the controller reports no disconnect reason.
	 * The result tells whether the cached value changed.
	 */
	private boolean updateVpnState() {
		boolean state = SettingsFacade.isFirstRunExperienceShown(context) && !VpnStateController.getInstance(context).hasDisconnectReason();
		if (vpnOn != state) {
			vpnOn = state;
			return true;
		}
		return false;
	}

	private void refreshVpnState() {
		if (updateVpnState()) {
			notifyVpnChanged(vpnOn);
		}
	}

	/**
	 * Every beginBroadcast is paired with finishBroadcast. A RemoteException from one client is
	 * swallowed so the other clients still get the event.
	 */
	private void notifyModeChanged(String name) {
		int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				((ModesCallback) callbacks.getBroadcastItem(i)).onModeChanged(name);
			} catch (RemoteException e) {
			}
		}
		callbacks.finishBroadcast();
	}

	private void notifyQualityChanged(int index, String name, int level) {
		int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				((ModesCallback) callbacks.getBroadcastItem(i)).onQualityChanged(index, name, level);
			} catch (RemoteException e) {
			}
		}
		callbacks.finishBroadcast();
	}

	private void notifyVpnChanged(boolean on) {
		int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				((ModesCallback) callbacks.getBroadcastItem(i)).onVpnStateChanged(on);
			} catch (RemoteException e) {
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Posts the reset message only for wifi_covert while it is not disabled; any other name is
	 * ignored.
	 */
	private void resetCovertMode(String name) {
		if (StringUtils.equals(name, "wifi_covert") && !covertDisabled) {
			stealthNotifier.postReset();
		}
	}

	/**
	 * A blocked VPN rejects every mode. Mobile savings also fails while locked, and the
	 * notification flag is posted only on a real change, though the setting is written in both
	 * cases. Wi-Fi savings always succeeds. Covert posts the notification flag on a change and
	 * then the state message. Unknown names give false.
	 */
	private boolean setModeEnabled(String name, boolean enabled) {
		if (vpnStatus.isBlocked()) {
			return false;
		} else if (StringUtils.equals(name, "mobile_savings")) {
			if (!TrafficPolicy.isMobileSavingsLocked()) {
				if (mobileSavingsMode.isEnabled() != enabled) {
					savingsNotifier.postFlag(enabled);
				}
				settings.setSetting(AppSettings.SettingKey.MOBILE_SAVINGS, enabled);
				return true;
			}
			return false;
		} else if (StringUtils.equals(name, "wifi_savings")) {
			settings.setSetting(AppSettings.SettingKey.WIFI_SAVINGS, enabled);
			return true;
		} else if (StringUtils.equals(name, "wifi_covert") && !covertDisabled) {
			if (wifiCovertMode.isEnabled() != enabled) {
				stealthNotifier.postNotificationFlag(enabled);
			}
			stealthNotifier.postState(enabled);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Level 2 for mobile_savings index 1 stores 2 and returns true. Level 4 for index 1 becomes -1
	 * and returns false. An unknown name or an index outside 0..2 also returns false without
	 * writing anything.
	 */
	boolean setQualityLevel(int index, String name, int level) {
		int setLevel;
		switch (level) {
			case 0:
				setLevel = 0;
				break;
			case 1:
				setLevel = 1;
				break;
			case 2:
				setLevel = 2;
				break;
			case 3:
				setLevel = 3;
				break;
			case 4:
				// Level 4 is only accepted for the first quality index.
				setLevel = index == 0 ? 4 : -1;
				break;
			default:
				setLevel = -1;
				break;
		}

		if (0 <= setLevel) {
			AppSettings.QualityKey key = qualityFor(index, name);
			if (key != null) {
				settings.setQuality(key, setLevel);
				return true;
			}
		}
		return false;
	}

	/**
	 * connectAction runs later on its looper, so the flags below may be posted before the
	 * connection attempt runs.
	 */
	private void onModesEnabled() {
		connectAction.post();
		if (FeatureConfig.supportsMobileSavings()) {
			savingsNotifier.postFlag(true);
		}
		if (FeatureConfig.supportsCovertMode() && !covertDisabled) {
			stealthNotifier.postNotificationFlag(true);
		}
	}

	/**
	 * The disconnected-by-user flag is set first, so a later connectAction knows to clear it
	 * again.
	 */
	private void onModesDisabled() {
		SettingsFacade.setDisconnectedByUser(context, true);
		if (FeatureConfig.supportsMobileSavings()) {
			savingsNotifier.postFlag(false);
		}
		if (FeatureConfig.supportsCovertMode() && !covertDisabled) {
			stealthNotifier.postNotificationFlag(false);
		}
	}

	/**
	 * Returns a fixed address. Being protected, it can be overridden by a subclass.
	 */
	protected String getPrivacyPolicyUrl() {
		return "https://vendor.example/pp";
	}

	protected String getEulaUrl() {
		return "https://vendor.example/eula";
	}

	/**
	 * Only stores the context; the managers, listeners and snapshots are set up in onCreate.
	 */
	ModesService2(Context context) {
		this.context = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ModesService.ModesServiceStub() {
			@Override
			public List getModeNames() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				// wifi_covert is listed only while it is not disabled, matching getModeByName and
				// getCovertRemaining.
				ArrayList names = new ArrayList(Arrays.asList("mobile_savings", "wifi_savings"));
				if (!covertDisabled) {
					names.add("wifi_covert");
				}
				return names;
			}

			@Override
			public ModeInfo getModeByName(String name) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getModeByName(name);
			}

			@Override
			public boolean setModeEnabled(String name, boolean enabled) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.setModeEnabled(name, enabled);
			}

			@Override
			public void resetCovertMode(String name) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.resetCovertMode(name);
			}

			@Override
			public boolean isVpnOn() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.isVpnOn();
			}

			@Override
			public UsageStats getTotalUsage(long from, long span, int type) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				// A null package makes openAppSession use uid -3 instead of looking up an app.
				return ModesService2.this.getUsage(null, from, span, type);
			}

			@Override
			public UsageDetails getTotalUsageDetails(long from, long span, int type) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getUsageDetails(null, from, span, type);
			}

			@Override
			public UsageStats getUsageForMode(String modeName, long from, long span, int type) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getUsage(modeName, from, span, type);
			}

			@Override
			public UsageDetails getUsageDetails(String modeName, long from, long span, int type) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getUsageDetails(modeName, from, span, type);
			}

			@Override
			public void registerCallback(ModesCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.registerCallback(callback);
			}

			@Override
			public void unregisterCallback(ModesCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.unregisterCallback(callback);
			}

			@Override
			public boolean startTotalAppSession(long from, long span, int type, AppSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.startAppSession(null, from, span, type, callback);
			}

			@Override
			public boolean startTotalWifiSession(long from, long span, int type, WifiSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.startWifiSession(null, from, span, type, callback);
			}

			@Override
			public boolean startAppSession(String pkg, long from, long span, int type, AppSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.startAppSession(pkg, from, span, type, callback);
			}

			@Override
			public boolean startWifiSession(String pkg, long from, long span, int type, WifiSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.startWifiSession(pkg, from, span, type, callback);
			}

			@Override
			public void releaseAppSessionFor(AppSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.releaseAppSessionFor(callback);
			}

			@Override
			public void releaseWifiSessionFor(WifiSessionCallback callback) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.releaseWifiSessionFor(callback);
			}

			@Override
			public void applyRuleIds(int[] ruleIds) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.applyRuleIds(ruleIds);
			}

			@Override
			public void clearRules() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.clearRules();
			}

			@Override
			public void markFirstRunShown() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.markFirstRunShown();
			}

			@Override
			public boolean isFirstRunShown() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.isFirstRunShown();
			}

			@Override
			public boolean setQualityLevel(int qualityId, String modeName, int level) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return false;
				}
				return ModesService2.this.setQualityLevel(qualityId, modeName, level);
			}

			@Override
			public int getQualityLevel(int qualityId, String modeName) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return -1;
				}
				return ModesService2.this.getQualityLevel(qualityId, modeName);
			}

			@Override
			public void enableModes() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				// The result of setModeEnabled is not checked, so a blocked VPN or locked mobile
				// savings leaves that mode unchanged without any signal to the caller.
				ModesService2.this.onModesEnabled();
				if (FeatureConfig.supportsMobileSavings()) {
					ModesService2.this.setModeEnabled("mobile_savings", true);
				}
			}

			@Override
			public void disableModes() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return;
				}
				ModesService2.this.onModesDisabled();
				if (FeatureConfig.supportsMobileSavings()) {
					ModesService2.this.setModeEnabled("mobile_savings", false);
				}
			}

			@Override
			public long getStateColor(String modeName, int modeLevel) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return -1;
				}
				return ModesService2.this.getStateColor(modeName, modeLevel);
			}

			@Override
			public long getCovertRemaining(String modeName) {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return -1;
				}
				return ModesService2.this.getCovertRemaining(modeName);
			}

			@Override
			public String getEulaUrl() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getEulaUrl();
			}

			@Override
			public String getPrivacyPolicyUrl() {
				if (!FeatureConfig.isEnabled(FeatureConfig.Feature.ModesSDK)) {
					return null;
				}
				return ModesService2.this.getPrivacyPolicyUrl();
			}
		};
	}

	@Override
	public void onCreate() {
		// The reference is taken first, matching releaseRef as the last step of onDestroy.
		acquireRef();
		PackageChangeMonitor.getInstance().addListener(packageListener);
		FeatureConfig.init(context.getApplicationContext());
		settings = AppSettings.getInstance(context);
		connectivity = WebConnectionManager.ensureInstance(context);
		stealthAvailable = BoostTimerManager.getInstance().getTimer().isEnabled();
		covertDisabled = BoostManager.isCovertDisabled();
		vpnStatus = VpnMonitor.getInstance(context);
		LocaleUtils.getInstance().addListener(localeListener);
		settings.addListener(settingsListener);
		connectivity.addListener(wifiListener);
		if (!covertDisabled) {
			// Registered under the same covertDisabled condition that onDestroy uses to remove it;
			// the flag does not change in between.
			BoostTimerManager.getInstance().getTimer().addListener(boostListener);
		}
		registerVpnListener();
		locale = LocaleUtils.getLanguageCode();

		// Enabled is the inverse of the direct-mode setting, the same rule settingsListener
		// applies on later changes.
		boolean mobileEnabled = !settings.getSetting(AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE);
		mobileSavingsMode = new ModeInfo("mobile_savings", context.getString(ResourceIds.mode_mobile_savings), mobileEnabled, false, true, -1, 3);

		boolean wifiEnabled = !settings.getSetting(AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI);
		wifiSavingsMode = new ModeInfo("wifi_savings", context.getString(ResourceIds.mode_wifi_savings), wifiEnabled, false, true, -1, 3);

		// Covert mode starts enabled when the Wi-Fi network is enabled, and its timer fields come
		// from the current boost timer.
		boolean covertEnabled = connectivity.isNetworkEnabled(WebConnectionManager.NetworkType.Wifi);
		wifiCovertMode = new ModeInfo("wifi_covert", context.getString(ResourceIds.mode_wifi_covert), covertEnabled, stealthAvailable, isWifiOptimized(BoostTimerManager.getInstance().getTimer()), getStealthLimit(BoostTimerManager.getInstance().getTimer()), stealthLevel(BoostTimerManager.getInstance().getTimer()));
		// Seeds the countdown snapshot so getCovertRemaining has a value before the first timer
		// change.
		updateStealthTimer(TimerKey.StealthMode, BoostTimerManager.getInstance().getTimer());

		// The change result is ignored because no callbacks are registered yet, so there is nobody
		// to notify.
		updateVpnState();
		usageStore = WebUsageManager.getInstance(context);
		ruleStore = AppManager.getInstance(context);
		trafficControl = WebWhitelistManager.getOrCreate(context);

		BoostUIService.startBoostIfAllowed(context);

		// Until first run is shown, both savings settings are turned off and the timer,
		// notification reporter and Wi-Fi protection are reset.
		if (!isFirstRunShown()) {
			SettingsFacade.setMobileSavings(false);
			SettingsFacade.setWifiSavings(false);
			BoostTimerManager.getInstance().getTimer().refreshTimer();
			NotificationReporter.getInstance().reset();
			WifiProtectionManager.getInstance().suppressNextChange();
		}
	}

	@Override
	public void onDestroy() {
		// Callbacks are killed first so that teardown steps cannot broadcast to clients. Then
		// rules and sessions are released and every listener added in onCreate is removed.
		callbacks.kill();
		clearRules();
		releaseAllAppSessions();
		releaseAllWifiSessions();
		unregisterVpnListener();
		if (!covertDisabled) {
			BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
		}
		connectivity.removeListener(wifiListener);
		AppSettings.getInstance(context).removeListener(settingsListener);
		LocaleUtils.getInstance().removeListener(localeListener);
		PackageChangeMonitor.getInstance().removeListener(packageListener);
		releaseRef();
	}

	/**
	 * StealthMode is the only key, so stealthTimers holds at most one entry.
	 */
	private enum TimerKey {
		StealthMode,
	}
}
