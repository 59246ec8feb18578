/*
 * Dialog click listener that forwards the dialog and button index to
 * GoogleRestoreCallback.ignoreDismissed.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int i) {
		GoogleRestoreCallback.ignoreDismissed(dialogInterface, i);
	}
}
