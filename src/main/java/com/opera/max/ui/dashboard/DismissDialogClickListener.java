package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Dialog button listener that forwards every click, with its dialog and button index, to
 * SaLoginHandler.onLoginErrorCancel.
 */
public final class DismissDialogClickListener
implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DialogActions.SaLoginHandler.onLoginErrorCancel(dialogInterface, which);
    }
}
