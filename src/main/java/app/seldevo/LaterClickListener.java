package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the dialog and button to SeldeVoDialogs.onExitClick.
 */
public final class LaterClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onExitClick(dialog, which);
    }
}
