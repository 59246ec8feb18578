/*
 * Notifies registered listeners of connectivity changes through one shared instance. Listeners sit
 * in a TaskQueue as notifiers. Adding the first listener registers a connectivity broadcast
 * receiver, plus a network callback when the receiver returns no sticky intent and the feature
 * flag allows it. Removing the last listener unregisters both. Every broadcast or callback event
 * fires all notifiers and carries no detail about which network changed.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.opera.max.BoostApplication;

import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

public class NetworkMonitor {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static NetworkMonitor instance;
	private NetworkMonitor.ConnectivityReceiver connectivityReceiver;
	private NetworkChangeCallback networkCallback;
	private final TaskQueue listeners;
	private final ConnectivityManager connectivityManager;

	private NetworkMonitor() {
		this.listeners = new TaskQueue();
		// May be null; register and unregister check it before use.
		this.connectivityManager = (ConnectivityManager)getContext().getSystemService("connectivity");
	}

	private static Context getContext() {
		return BoostApplication.getAppContext();
	}

	public static NetworkMonitor getInstance() {
		if(instance == null) {
			instance = new NetworkMonitor();
		}

		return instance;
	}

	private void onNetworkChanged() {
		this.listeners.fireAll();
	}

	private void register() {
		// Unregistering first means a repeated register never leaves a second receiver or callback
		// attached.
		this.unregister();
		this.connectivityReceiver = new NetworkMonitor.ConnectivityReceiver();
		Intent stickyIntent = BitUtils.registerReceiver(getContext(), this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		// The callback is added only when the receiver returned no sticky intent; any failure
		// while registering it is swallowed and networkCallback stays null.
		if(stickyIntent == null && this.connectivityManager != null && FeatureFlags.networkCallbackSupported) {
			try {
				NetworkChangeCallback callback = new NetworkChangeCallback();
				this.connectivityManager.registerNetworkCallback(new android.net.NetworkRequest.Builder().build(), callback);
				this.networkCallback = callback;
			} catch (Throwable ignored) {
			}
		}
	}

	private void unregister() {
		if(this.networkCallback != null) {
			if(this.connectivityManager != null) {
				try {
					this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
				} catch (Throwable ignored) {
				}
			}

			this.networkCallback = null;
		}

		// Clearing the field makes ConnectivityReceiver ignore any broadcast that arrives after
		// this point.
		if(this.connectivityReceiver != null) {
			getContext().unregisterReceiver(this.connectivityReceiver);
			this.connectivityReceiver = null;
		}

	}

	public void addListener(NetworkMonitor.NetworkListener listener) {
		// Registration is tied to the queue going from empty to non-empty; adding the same
		// listener twice adds two notifiers.
		boolean wasEmpty = this.listeners.isEmpty();
		this.listeners.add(new NetworkMonitor.ListenerNotifier(listener));
		if(wasEmpty) {
			this.register();
		}

	}

	public void removeListener(NetworkMonitor.NetworkListener listener) {
		// removeByOwner drops the notifiers wrapping this listener; the system registrations end
		// once none are left.
		this.listeners.removeByOwner(listener);
		if(this.listeners.isEmpty()) {
			this.unregister();
		}

	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null field means unregister has already run, so late deliveries are dropped.
			if(NetworkMonitor.this.connectivityReceiver != null) {
				if(intent != null) {
					if(StringUtils.equals(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE")) {
						NetworkMonitor.this.onNetworkChanged();
					}

				}
			}
		}
	}

	/**
	 * Wraps a listener so that TaskQueue.fireAll can call its onChanged.
	 */
	private static class ListenerNotifier extends ListenerTask {
		ListenerNotifier(NetworkMonitor.NetworkListener listener) {
			super(listener);
		}

		@Override
		protected void execute() {
			((NetworkMonitor.NetworkListener)this.getListener()).onChanged();
		}
	}

	public interface NetworkListener {
		void onChanged();
	}

	/**
	 * Every override reports a change the same way, so one network switch can produce several
	 * onChanged calls per listener.
	 */
	private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
		@Override
		public void onAvailable(Network network) {
			NetworkMonitor.this.onNetworkChanged();
		}

		@Override
		public void onLosing(Network network, int maxMsToLive) {
			NetworkMonitor.this.onNetworkChanged();
		}

		@Override
		public void onLost(Network network) {
			NetworkMonitor.this.onNetworkChanged();
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
			NetworkMonitor.this.onNetworkChanged();
		}

		@Override
		public void onBlockedStatusChanged(Network network, boolean blocked) {
			NetworkMonitor.this.onNetworkChanged();
		}

		@Override
		public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
			NetworkMonitor.this.onNetworkChanged();
		}
	}
}
