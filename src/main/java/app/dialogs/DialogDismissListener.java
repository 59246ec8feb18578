/*
 * Dismiss callback that passes AlertDialogs.onDialogDismissed the AlertDialog it was created for,
 * not the interface argument, so the holder can compare identities.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialogs.DialogHolder holder;
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialogs.DialogHolder holder, AlertDialog dialog) {
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AlertDialogs.onDialogDismissed(holder, this.dialog, dialog);
    }
}
