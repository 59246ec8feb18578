/*
 * Tracks whether mobile data is blocked, plus a second limit flag, and notifies listeners when
 * either changes. A single lazily created instance reads the active network in refreshState on
 * creation, on onNetworkChanged and whenever Analytics reports a change through onChanged.
 * setState then fires the registered StateNotifier tasks. It also builds an intent to the system
 * data usage settings screen, when one resolves.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import analytics.Analytics;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import compat.PendingIntents;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;

public class DataRestrictionMonitor implements Analytics.Listener {
	private static DataRestrictionMonitor instance;
	private final ConnectivityManager connectivityManager;
	private final Analytics manager;
	private final TimerRegistry listeners;
	private boolean dataBlocked;
	private boolean limitReached;

	public interface StateListener {
		void onStateChanged();
	}

	private static class StateNotifier extends ListenerTask {
		public StateNotifier(StateListener listener) {
			super(listener);
		}

		@Override
		protected void runTask() {
			((StateListener) getListener()).onStateChanged();
		}
	}

	private DataRestrictionMonitor(Context context) {
		this.listeners = new TimerRegistry();
		this.manager = Analytics.getInstance();
		this.manager.addListener(this);
		this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
		refreshState();
	}

	/**
	 * Does nothing while FeatureFlags.dataCheckDisabled is set. A blocked mobile network sets both
	 * flags, and a connected mobile network with Analytics disabled clears both. Other mobile
	 * states leave them unchanged, and no network or a non-mobile one clears only dataBlocked.
	 */
	private void refreshState() {
		if (!FeatureFlags.dataCheckDisabled) {
			NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
					setState(true, true);
				} else if (info.getState() == NetworkInfo.State.CONNECTED && !this.manager.isEnabled()) {
					setState(false, true);
				}
			} else {
				setState(false, false);
			}
		}
	}

	public static Intent getDataUsageSettingsIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Null when no activity resolves for that settings component, so callers must check.
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null ? intent : null;
	}

	public static PendingIntent getDataUsageSettingsPendingIntent(Context context) {
		Intent intent = getDataUsageSettingsIntent(context);
		if (intent != null) {
			return PendingIntents.getActivity(context,
					0,
					intent,
					BitUtils.flagMask);
		}

		return null;
	}

	/**
	 * The first caller's context supplies the application context, and later contexts are ignored.
	 */
	public static synchronized DataRestrictionMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new DataRestrictionMonitor(context);
		}

		return instance;
	}

	// The second flag is only brought in line with the blocked state when asked to.
	private synchronized void setState(boolean dataBlocked, boolean limitReached) {
		boolean changed = false;
		if (this.dataBlocked != dataBlocked) {
			this.dataBlocked = dataBlocked;
			changed = true;
		}

		// Example: after a blocked state, setState(false, true) turns both flags false and fires
		// once, while setState(false, false) clears dataBlocked but leaves limitReached true.
		if (limitReached && this.limitReached != dataBlocked) {
			this.limitReached = dataBlocked;
			changed = true;
		}

		if (changed)
			this.listeners.fireAll();
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onChanged() {
		refreshState();
	}

	/**
	 * Each listener is wrapped in a StateNotifier, and removeListener finds it again by the
	 * listener it owns.
	 */
	public void addListener(StateListener listener) {
		this.listeners.add(new StateNotifier(listener));
	}

	public synchronized boolean isDataBlocked() {
		return this.dataBlocked;
	}

	/**
	 * Both Enabled getters also require AppSettings.wifiDirectAllowed.
	 */
	public boolean isDataBlockedEnabled() {
		return AppSettings.wifiDirectAllowed && isDataBlocked();
	}

	public synchronized boolean isLimitReached() {
		return this.limitReached;
	}

	public boolean isLimitReachedEnabled() {
		return AppSettings.wifiDirectAllowed && isLimitReached();
	}

	public void onNetworkChanged(NetworkInfo info) {
		refreshState();
	}

	public void removeListener(StateListener listener) {
		this.listeners.removeByOwner(listener);
	}
}
