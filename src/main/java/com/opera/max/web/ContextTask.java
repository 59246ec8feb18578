/*
 * Runnable that, when run, passes its stored context to AuthTypes.scheduleContextRunnable.
 */
package com.opera.max.web;

import android.content.Context;

public final class ContextTask implements Runnable {
	public final Context context;

	public ContextTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		AuthTypes.scheduleContextRunnable(context);
	}
}
