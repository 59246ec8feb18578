/*
 * Dialog button handler that passes its stored Runnable, with the dialog and button index, to
 * ActivePlanCard.dismissAndRunFor; this class never invokes the Runnable itself.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class ActivePlanRunnableDialogListener implements DialogInterface.OnClickListener {
	public final Runnable action;

	public ActivePlanRunnableDialogListener(Runnable action) {
		this.action = action;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ActivePlanCard.dismissAndRunFor(action, dialog, which);
	}
}
