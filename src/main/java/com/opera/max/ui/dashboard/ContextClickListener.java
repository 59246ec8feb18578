/*
 * Dialog click listener that passes each click, with the context stored at construction, to
 * DialogActions.GoogleLoginHandler.onOpenSettingsClick.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.DialogInterface;

public final class ContextClickListener 
implements DialogInterface.OnClickListener {
	public final Context context;

	public ContextClickListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        DialogActions.GoogleLoginHandler.onOpenSettingsClick(context, dialog, which);
	}
}
