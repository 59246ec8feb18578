package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The context is captured when the dialog is built, and every button press passes it to
 * DialogActions.onSignInClick.
 */
public final class ContextDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ContextDialogClickListener(Context context) {
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogActions.onSignInClick(this.context, dialogInterface, i);
    }
}
