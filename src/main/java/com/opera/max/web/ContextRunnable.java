package com.opera.max.web;

import android.content.Context;

/**
 * Runnable that calls AuthTypes.showAnytimeToast with the context captured at construction.
 */
public final class ContextRunnable implements Runnable {
	public final Context context;

	public ContextRunnable(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		AuthTypes.showAnytimeToast(context);
	}
}
