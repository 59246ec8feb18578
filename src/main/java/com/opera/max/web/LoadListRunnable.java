/*
 * Bundles the arguments of a list load (manager, time span, limit, handler and callback) so the
 * load can be queued as a Runnable. run passes them unchanged to AsyncWebManager.invokeLoad, which
 * decides how the load proceeds.
 */
package com.opera.max.web;

import android.os.Handler;

import com.opera.max.util.TimeSpan;

public final class LoadListRunnable implements Runnable {
	public final AsyncWebManager manager;
	public final TimeSpan timeSpan;
	public final int limit;
	public final Handler handler;
	public final AsyncWebManager.ListCallback callback;

	public LoadListRunnable(AsyncWebManager manager, TimeSpan timeSpan, int limit, Handler handler, AsyncWebManager.ListCallback callback) {
		this.manager = manager;
		this.timeSpan = timeSpan;
		this.limit = limit;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public final void run() {
		AsyncWebManager.invokeLoad(this.manager, this.timeSpan, this.limit, this.handler, this.callback);
	}
}
