/*
 * Dialog button handler that gives its stored Runnable, plus the dialog and button index, to
 * MigrateFromDeluxePlusCard.runOnConfirm; this class never invokes the Runnable directly.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class MigrateFromDeluxePlusCardDialogListener implements DialogInterface.OnClickListener {
	public final Runnable action;

	public MigrateFromDeluxePlusCardDialogListener(Runnable action) {
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MigrateFromDeluxePlusCard.runOnConfirm(action, dialog, which);
	}
}
