package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Forwards the button click, with its dialog and button index, to
 * GoogleLoginHandler.onIgnoreCancelClick.
 */
public final class ConfirmDialogClickListener
implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DialogActions.GoogleLoginHandler.onIgnoreCancelClick(dialogInterface, which);
    }
}
