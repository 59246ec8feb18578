/*
 * Drives deletion of one token through a stored state. Once both the enabled flag from the manager
 * and the in-use flag are known, updateDeletion decides whether to wait, start a deletion task or
 * stop. The task comes from TokenSource, and its result returns through TokenResultListener into
 * onTokenResult. That method either marks the token deleted or schedules a retry via
 * DeleteRetryTask, using RetryBackoff's wait. For network-bound tokens a connectivity listener
 * pauses retries while offline and resumes them on reconnect, and changes to isDeletable are
 * reported to TokenDeleterManager.
 */
package app.token;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.net.NetworkInfo;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.BitUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.Clock;
import com.opera.max.util.Logger;
import com.opera.max.util.MainThread;
import com.opera.max.util.TimerFactory;
import com.opera.max.web.ConnectivityMonitor;

public class TokenDeleter {
	/**
	 * Acts only on real transitions. On connect it stamps the time, so updateDeletion can hold the
	 * first attempt until 10 s after connect; on disconnect it drops the retry timer until the
	 * network returns.
	 */
	private final ConnectivityMonitor.NetworkListener networkListener = new ConnectivityMonitor.NetworkListener() {
		@Override
		public void onNetworkChanged(NetworkInfo info) {
			boolean gotConnected = connectivity().isConnected();
			if (gotConnected != connected) {
				connected = gotConnected;
				if (gotConnected) {
					log("Network connected - updating token");
					connectedAt = Clock.now();
					updateDeletion();
				} else {
					log("Network disconnected - pause updating token");
					connectedAt = 0L;
					timer.release();
				}
			}
		}
	};
	private final TimerFactory.TimerHolder timer;
	private final TimerFactory.TimerCallback retryTask;
	private final String name;
	private final RetryBackoff backoff;
	private final boolean requiresNetwork;
	private final boolean deleteWhenUnused;
	private final TokenSource tokenSource;
	// 0: unset, 1: deleted or never to be deleted, 2: may delete when not in use, 3: delete after restart
	private final AppSettings.LongPref deletedPref;
	/**
	 * Both stay null until first set, and updateDeletion does nothing while either is null.
	 */
	private Boolean enabled;
	private Boolean tokenInUse;
	private boolean listening;
	private boolean connected;
	private long connectedAt;
	/**
	 * Task of the deletion in flight; onTokenResult ignores the results of any other task.
	 */
	private Task<Void> pendingTask;

	/**
	 * Constructor for the manager's own deleter. It does not register with the manager or call
	 * getInstance, so the manager can build it in a field initializer.
	 */
	TokenDeleter(TokenSource tokenSource) {
		timer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
		retryTask = new DeleteRetryTask(this);
		name = "FID";
		log("=== START ===");
		this.tokenSource = tokenSource;
		this.deletedPref = SettingsFacade.getSettings().getLongPref("PREF_TOKEN_DELETER_0FID", 0L);
		// Unset state: a first run never deletes (1), while an existing install may delete once
		// the token is unused (2).
		if (deletedPref.getValue() == 0L) {
			boolean freshInstall = SettingsFacade.getSettings().isFirstRun();
			log("New token - " + (freshInstall ? "no deletion on fresh install" : "may delete if not in use"));
			deletedPref.setValue(freshInstall ? 1L : 2L);
		}
		this.backoff = new RetryBackoff(10, "0FID");
		this.requiresNetwork = true;
		this.deleteWhenUnused = false;
	}

	public TokenDeleter(TokenOwner owner, TokenSource tokenSource) {
		timer = new TimerFactory.TimerHolder(TimerFactory.TimerType.UPTIME);
		retryTask = new DeleteRetryTask(this);
		name = owner.code;
		this.tokenSource = tokenSource;
		String key = owner.name();
		this.deletedPref = SettingsFacade.getSettings().getLongPref("PREF_TOKEN_DELETER_" + key, 0L);
		// A 3 stored while the token was in use becomes 2 on the next construction, which is what
		// lets it be deleted after a restart.
		if (deletedPref.getValue() == 3L) {
			deletedPref.setValue(2L);
		} else if (deletedPref.getValue() == 0L) {
			boolean freshInstall = SettingsFacade.getSettings().isFirstRun();
			log("New token - " + (freshInstall ? "no deletion on fresh install" : "may delete if not in use"));
			deletedPref.setValue(freshInstall ? 1L : 2L);
		}

		this.backoff = new RetryBackoff(10, key);
		this.requiresNetwork = owner.networkBound;
		this.deleteWhenUnused = owner.retryOnNetwork;
		// Registering also hands over the manager's last enabled flag, if there is one, through
		// setEnabled.
		TokenDeleterManager.getInstance().addDeleter(this);
	}

	public static void handleResult(TokenDeleter deleter, Task<Void> task) {
		deleter.onTokenResult(task);
	}

	public static void completeDelayed(TaskCompletionSource<Void> delayedCompleter) {
		completeTask(delayedCompleter);
	}

	public static void runRetry(TokenDeleter deleter) {
		deleter.updateDeletion();
	}

	/**
	 * Returns the delayer's task and schedules completeTask for it on the main thread after delayMillis.
	 */
	public static Task<Void> delay(long delayMillis) {
		TaskCompletionSource<Void> delayer = new TaskCompletionSource<>();
		MainThread.getInstance().getHandler().postDelayed(new CompleteTask(delayer), delayMillis);
		return delayer.getTask();
	}

	private void recordEvent(String tag) {
		Analytics.event(AnalyticsEvent.TOKEN_DELETER)
				.put(AnalyticsParam.TAG, tag + "_" + name)
				.put(AnalyticsParam.CONTEXT, name + "_" + backoff.getAttempts())
				.send();
	}

	private void recordError(Exception error) {
		String meta = name + "+" + (error != null ? error.toString() : "null");
		Analytics.event(AnalyticsEvent.TOKEN_DELETER)
				.put(AnalyticsParam.TAG, "err_" + name)
				.put(AnalyticsParam.MODE, name + "_" + backoff.getAttempts())
				.put(AnalyticsParam.ERROR_META, meta)
				.send();
	}

	private static ConnectivityMonitor connectivity() {
		return ConnectivityMonitor.getInstance(BoostApplication.getAppContext());
	}

	private static void completeTask(TaskCompletionSource<Void> delayedCompleter) {
		delayedCompleter.setResult(null);
	}

	/**
	 * The attempt is counted first, so the wait is measured from now: the first failure gives
	 * about 60000 ms. A negative delay means the attempt limit was reached, which ends the cycle
	 * with state 1 just as success does.
	 */
	private void onTokenResult(Task<Void> task) {
		if (task == pendingTask) {
			pendingTask = null;
			backoff.recordAttempt();
			long delay = backoff.nextDelay();
			if (task.isSuccessful() || delay < 0) {
				if (task.isSuccessful()) {
					log("Token deleted - OK");
					recordEvent("ok");
				} else {
					log("Token deleted - retry THRESHOLD REACHED (" + backoff.getAttempts() + "), error=" + task.getException());
					recordEvent("thr");
				}
				deletedPref.setValue(1L);
				setNetworkListening(false);
				timer.release();
				TokenDeleterManager.getInstance().onDeleterUpdated(this);
			} else {
				// An offline network-bound token gets no timer; the network listener calls
				// updateDeletion again on reconnect.
				if (requiresNetwork && !connected) {
					log("FAILED to delete token - retry when network is connected, error=" + task.getException());
					recordError(task.getException());
					timer.release();
				} else {
					log("FAILED to delete token - retry in " + delay + "ms, error=" + task.getException());
					recordError(task.getException());
					timer.createTimer();
					timer.start(delay, retryTask);
				}
			}
		}
	}

	private void log(String message) {
		Logger.log(Logger.Level.DebugViewI, "TokenDeleter", "[" + name + "] : " + message);
	}

	/**
	 * Only network-bound deleters register. connected is seeded from the monitor and connectedAt
	 * is left at 0, so a network that is already up causes no 10 s wait. Unregistering clears
	 * both.
	 */
	private void setNetworkListening(boolean shouldListen) {
		if (requiresNetwork && shouldListen && !listening) {
			listening = true;
			ConnectivityMonitor monitor = connectivity();
			connected = monitor.isConnected();
			connectedAt = 0L;
			monitor.addListener(networkListener);
		} else if (!shouldListen && listening) {
			listening = false;
			connected = false;
			connectedAt = 0L;
			connectivity().removeListener(networkListener);
		}
	}

	private void updateDeletion() {
		if (enabled != null && tokenInUse != null) {
			// Any pending retry timer is cancelled first, so each call decides again from the
			// current state.
			timer.cancel();
			// Token in use: store that it may be deleted later (3 when deleteWhenUnused is set,
			// else 2), and drop the in-flight task and backoff so a later cycle starts again from
			// attempt 0.
			if (tokenInUse) {
				log("Token is in use");
				deletedPref.setValue(deleteWhenUnused ? 3L : 2L);
				setNetworkListening(false);
				pendingTask = null;
				backoff.reset();
				timer.release();
			} else if (deletedPref.getValue() == 1L) {
				log("Token is already deleted");
			} else if (deletedPref.getValue() == 3L) {
				if (!enabled) {
					log("Will delete token when deleter is enabled");
				} else {
					log("Will delete token after restart");
				}
			} else if (!enabled && deletedPref.getValue() == 2L) {
				log("Will delete token when deleter is enabled");
			} else if (deletedPref.getValue() == 2L) {
				setNetworkListening(true);
				if (pendingTask == null && requiresNetwork && !connected) {
					log("Can't delete token - need network");
				}

				if (pendingTask == null && (!requiresNetwork || connected)) {
					long delay = 0L;
					// Wait until 10 s have passed since the network came up.
					if (requiresNetwork && connectedAt > 0L) {
						// Example: a connection made 4000 ms ago gives a 6000 ms wait, and a
						// negative elapsed time (clock moved back) gives no wait.
						long elapsed = Clock.now() - connectedAt;
						if (elapsed >= 0L && elapsed < 10000L) {
							delay = 10000L - elapsed;
						}
					}

					long retryDelay = backoff.nextDelay();
					// The larger of the settle wait and the backoff wait is used; when the timer
					// fires, DeleteRetryTask calls back into this method.
					long finalDelay = Math.max(delay, retryDelay);
					if (finalDelay > 0L) {
						log("Delay token deletion by " + finalDelay + "ms");
						timer.createTimer();
						timer.start(finalDelay, retryTask);
					} else {
						int attempt = backoff.getAttempts() + 1;
						if (attempt > 1) {
							log("Token deletion requested - attempt #" + attempt + "...");
						} else {
							log("Token deletion requested...");
						}

						// The task is stored so onTokenResult can tell its result apart from one
						// dropped earlier by setTokenInUse or setEnabled.
						Task<Void> task = tokenSource.fetchToken().addOnCompleteListener(new TokenResultListener(this));
						pendingTask = task;
					}
				}
			}
		}
	}

	void setEnabled(boolean isEnabled) {
		// The first call always runs updateDeletion. Later calls act only on a change, and only
		// when the in-use flag is known and the state is 2.
		if (enabled == null) {
			if (!isEnabled) {
				log("Deleter disabled");
			}

			enabled = isEnabled;
			updateDeletion();
		} else if (enabled != isEnabled) {
			log(isEnabled ? "Deleter enabled" : "Deleter disabled");
			enabled = isEnabled;
			if (tokenInUse != null && deletedPref.getValue() == 2L) {
				if (isEnabled) {
					updateDeletion();
				} else {
					// Disabling drops the in-flight task and backoff, so enabling again starts
					// from attempt 0.
					setNetworkListening(false);
					pendingTask = null;
					backoff.reset();
					timer.release();
				}
			}
		}
	}

	/**
	 * null until the in-use flag is known; true only for an unused token whose state is 1, meaning
	 * deleted or never to be deleted.
	 */
	Boolean isDeletable() {
		return tokenInUse != null ? (!tokenInUse && deletedPref.getValue() == 1L) : null;
	}

	public void setTokenInUse(boolean inUse) {
		if (tokenInUse == null || tokenInUse != inUse) {
			Boolean wasDeleteable = isDeletable();
			tokenInUse = inUse;
			updateDeletion();
			// The manager is told only when isDeletable actually changes, including a change from
			// null to a value.
			if (!BitUtils.areEqual(wasDeleteable, isDeletable())) {
				TokenDeleterManager.getInstance().onDeleterUpdated(this);
			}
		}
	}

	public interface TokenSource {
		Task<Void> fetchToken();
	}

	/**
	 * code names the deleter in logs and analytics; networkBound sets requiresNetwork, and
	 * retryOnNetwork sets deleteWhenUnused.
	 */
	public enum TokenOwner {
		FCM("FCM", true, true),
		CRASHLYTICS("CRA", false, false),
		ANALYTICS("ANA", false, false);

		final String code;
		final boolean networkBound;
		final boolean retryOnNetwork;

		TokenOwner(String code, boolean networkBound, boolean retryOnNetwork) {
			this.code = code;
			this.networkBound = networkBound;
			this.retryOnNetwork = retryOnNetwork;
		}
	}
}
