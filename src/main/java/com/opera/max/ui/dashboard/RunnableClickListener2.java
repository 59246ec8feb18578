package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Dialog click listener that passes its command, the dialog and the button index to
 * GoogleLoginHandler.onSignOutClick.
 */
public final class RunnableClickListener2 implements DialogInterface.OnClickListener {
	public final Runnable command;

	public RunnableClickListener2(final Runnable command) {
		this.command = command;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		DialogActions.GoogleLoginHandler.onSignOutClick(this.command, dialogInterface, i);
	}
}
