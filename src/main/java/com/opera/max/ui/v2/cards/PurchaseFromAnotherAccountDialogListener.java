package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Positive dialog button handler; passes the stored action and context, with the dialog and button
 * index, to onDialogPositive.
 */
public final class PurchaseFromAnotherAccountDialogListener implements DialogInterface.OnClickListener {
	public final Runnable action;
	public final Context context;

	public PurchaseFromAnotherAccountDialogListener(Runnable action, Context context) {
		this.action = action;
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PurchaseFromAnotherAccountCard.onDialogPositive(action, context, dialog, which);
	}
}
