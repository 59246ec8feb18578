package com.opera.max.web;

import android.content.Context;

/**
 * Runnable that calls AuthTypes.showLocationToast for one request code with the captured context.
 */
public final class ContextIntRunnable implements Runnable {
	public final int uid;
	public final Context context;

	public ContextIntRunnable(int uid, Context context) {
		this.uid = uid;
		this.context = context;
	}

	@Override
	public final void run() {
		AuthTypes.showLocationToast(uid, context);
	}
}
