/*
 * Singleton that owns a deleter for the installation ID and keeps it in step with the registered
 * per-owner deleters: that deleter may delete only once every registered deleter reports
 * deletable. A JsonValues start schedules startup 5 s later. Startup subscribes to configuration
 * changes and pushes the deletion-enabled flag to all deleters. Updates from registered deleters
 * post a recheck that recomputes the own deleter's in-use flag.
 */
package app.token;

import app.resources.JsonValues;

import com.opera.max.util.AdTiming;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.DelayedHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TokenDeleterManager implements JsonValues.JsonValueReader {
	private static TokenDeleterManager instance;
	private final List deleters = new ArrayList<>();
	private final DelayedHandler refreshTask = new DelayedHandler() {
		@Override
		protected void runTask() {
			recheck();
		}
	};
	private final TokenDeleter tokenDeleter = new TokenDeleter(new TokenSourceImpl());
	private final ClientConfiguration.ConfigListener enabledListener = new DeleterRefreshCallback(this);
	private final DelayedHandler startTimer = new DelayedHandler() {
		@Override
		protected void runTask() {
			if (started != null && !started) {
				started = Boolean.TRUE;
				ClientConfiguration.getInstance().addListener(enabledListener);
				propagateNetworkState();
			}
		}
	};
	private Boolean started;
	private Boolean lastNetworkOk;

	private TokenDeleterManager() {
	}

	public static void refreshFromCallback(TokenDeleterManager manager) {
		manager.propagateNetworkState();
	}

	public static com.google.android.gms.tasks.Task<Void> getToken() {
		return fetchFirebaseToken();
	}

	/**
	 * The scan stops at the first deleter that is not deletable, whose token counts as in use. It
	 * returns without change if any state is still unknown. Only when all are deletable is the own
	 * token marked unused.
	 */
	private void recheck() {
		refreshTask.cancel();
		Iterator iterator = deleters.iterator();
		boolean anyInUse = false;
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			TokenDeleter deleter = (TokenDeleter) iterator.next();
			Boolean deletable = deleter.isDeletable();
			// A deleter without a known state yet: decide later.
			if (deletable == null) {
				return;
			}
			if (!deletable) {
				anyInUse = true;
				break;
			}
		}
		tokenDeleter.setTokenInUse(anyInUse);
	}

	static TokenDeleterManager getInstance() {
		if (instance == null) {
			instance = new TokenDeleterManager();
			JsonValues.getInstance().addReader(instance);
		}
		return instance;
	}

	private static com.google.android.gms.tasks.Task<Void> fetchFirebaseToken() {
		return com.google.firebase.installations.FirebaseInstallations.getInstance().delete();
	}

	private void propagateNetworkState() {
		if (started != null && started) {
			// The flag comes from AdTiming, and deleters are told only when it differs from the
			// last value pushed.
			boolean connected = AdTiming.isTokenDeletionEnabled();
			if (lastNetworkOk == null || connected != lastNetworkOk) {
				lastNetworkOk = connected;
				Iterator iterator = deleters.iterator();
				while (iterator.hasNext()) {
					TokenDeleter deleter = (TokenDeleter) iterator.next();
					deleter.setEnabled(connected);
				}
				tokenDeleter.setEnabled(connected);
			}
		}
	}

	void onDeleterUpdated(TokenDeleter deleter) {
		// Only registered deleters trigger a recheck, so updates from the own deleter are ignored
		// here.
		if (deleters.contains(deleter)) {
			refreshTask.post();
		}
	}

	void addDeleter(TokenDeleter deleter) {
		if (!deleters.contains(deleter)) {
			deleters.add(deleter);
			if (lastNetworkOk != null) {
				deleter.setEnabled(lastNetworkOk);
			}
		}
	}

	@Override
	public void start() {
		if (started == null) {
			started = Boolean.FALSE;
			startTimer.schedule(5000L);
		}
	}

	@Override
	public void stop() {
		// Stopping only cancels a startup that is still waiting on its timer; once started is TRUE
		// it has no effect.
		if (started != null && !started) {
			started = null;
			startTimer.cancel();
		}
	}
}
