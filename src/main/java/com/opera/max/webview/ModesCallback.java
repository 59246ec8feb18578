/*
 * Receives the modes service's binder callbacks and turns state changes into a refresh of the
 * manager's listeners on the main thread. Every other callback is ignored.
 */
package com.opera.max.webview;

import android.os.Handler;
import android.os.Looper;

import com.opera.max.global.sdk.modes.IModesCallback;

class ModesCallback extends IModesCallback.Stub {
	private final Handler handler;
	private final Runnable refreshTask;
	final ModesServiceManager manager;

	ModesCallback(ModesServiceManager manager) {
		// The handler is bound to the main looper, so refreshListeners runs on the UI thread
		// whichever binder thread delivered the callback.
		handler = new Handler(Looper.getMainLooper());
		this.manager = manager;
		// One Runnable instance is kept, so removeCallbacks can find and drop a pending post.
		refreshTask = () -> notifyRefresh(manager);
	}

	public static void notifyRefresh(ModesServiceManager manager) {
		refreshManager(manager);
	}

	// Collapses repeated notifications into a single refresh on the main thread.
	private void scheduleRefresh() {
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
	}

	private static void refreshManager(ModesServiceManager manager) {
		manager.refreshListeners();
	}

	@Override
	public void onMessage(String message) {}
	@Override
	public void onStateChanged(final boolean b) {
		scheduleRefresh();
	}
	@Override
	public void onUpdate() {}
	@Override
	public void onEvent(int n, String s, int n2) {}
}
