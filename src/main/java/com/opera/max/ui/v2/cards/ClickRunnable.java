/*
 * Wraps a click listener and its view so that a click can be posted as a Runnable. When run, it
 * passes both to BaseCard.clickImmediately.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class ClickRunnable implements Runnable {
	public final View.OnClickListener clickListener;
	public final View clickView;

	public ClickRunnable(View.OnClickListener clickListener, View clickView) {
		this.clickListener = clickListener;
		this.clickView = clickView;
	}

	@Override
	public final void run() {
		BaseCard.clickImmediately(clickListener, clickView);
	}
}
