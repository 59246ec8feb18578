package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the dialog and button to SeldeVoDialogs.onDialogClose.
 */
public final class AcceptClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onDialogClose(dialog, which);
    }
}
