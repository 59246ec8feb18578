package com.opera.max.web;

import android.content.Context;

/**
 * Runnable that schedules AuthTypes' location toast for one request code with the captured
 * context.
 */
public final class ContextIntTask implements Runnable {
	public final int requestCode;
	public final Context context;

	public ContextIntTask(int requestCode, Context context) {
		this.requestCode = requestCode;
		this.context = context;
	}

	@Override
	public final void run() {
		AuthTypes.scheduleContextIntTask(requestCode, context);
	}
}
