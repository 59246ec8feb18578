package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Dialog click listener that passes the dialog and button index to
 * GoogleLoginHandler.onIgnoreClick.
 */
public final class DialogDismissListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		DialogActions.GoogleLoginHandler.onIgnoreClick(dialogInterface, i);
	}
}
