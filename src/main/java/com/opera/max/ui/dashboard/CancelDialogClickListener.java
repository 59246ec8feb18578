package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Forwards the button click, with its dialog and button index, to
 * GoogleLoginHandler.onIgnoreDismissClick.
 */
public final class CancelDialogClickListener
implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        DialogActions.GoogleLoginHandler.onIgnoreDismissClick(dialogInterface, which);
    }
}
