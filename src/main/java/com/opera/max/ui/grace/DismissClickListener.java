/*
 * Dialog button listener that only dismisses the dialog it was clicked in, through the privacy
 * toggle controller's static helper.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PrivacySwitchCard.PrivacyToggleController.onDismissClick(dialog, which);
	}
}
