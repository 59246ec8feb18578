package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

/**
 * Stateless handler; only the dialog and button index reach onDialogNegative.
 */
public final class PurchaseFromAnotherAccountCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PurchaseFromAnotherAccountCard.onDialogNegative(dialog, which);
	}
}
