package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Forwards a dismissal to DialogManager.primaryDismissed, together with the manager and dialog
 * captured at construction.
 */
public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final DialogManager owner;
    public final AlertDialog dialog;

    public DialogDismissListener2(DialogManager m, AlertDialog d) {
        owner = m;
        dialog = d;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        DialogManager.primaryDismissed(owner, dialog, dialogInterface);
    }
}
