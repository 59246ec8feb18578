/*
 * Stateless dialog handler; only the dialog and button index reach
 * MigrateFromDeluxePlusCard.onDialogCancel.
 */
package com.opera.max.ui.v2.cards;

import android.content.DialogInterface;

public final class MigrateFromDeluxePlusCardCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MigrateFromDeluxePlusCard.onDialogCancel(dialog, which);
	}
}
