/*
 * Dialog click listener that forwards every click, with the dialog and button index, to
 * AuthTypes.onLocationSettingsClick along with its stored context.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.DialogInterface;

public final class DataUsageDialogListener implements DialogInterface.OnClickListener {
	public final Context context;

	public DataUsageDialogListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AuthTypes.onLocationSettingsClick(context, dialog, which);
	}
}
